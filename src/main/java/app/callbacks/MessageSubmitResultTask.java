/*
 * Shows the outcome of a message submission on the UI thread, using the activity kept in the
 * shared ApiCallTask.
 */
package app.callbacks;

import android.widget.Toast;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.ui.MessageEditActivity;

public final class MessageSubmitResultTask implements Runnable {

    public final ApiCallTask owner;
    public final int what;

    public MessageSubmitResultTask(ApiCallTask owner, int what) {
        this.what = what;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (what) {
            case 0:
                // Code 0 means success: a toast is shown and the edit screen closes.
                Toast.makeText((MessageEditActivity) owner.activity, R.string.message_submit_success, Toast.LENGTH_SHORT).show();
                ((MessageEditActivity) owner.activity).finish();
                break;
            // Any other code resets the sending flag and restores the submit button so the user
            // can try again. The holder's activity must be a MessageEditActivity or the casts
            // fail.
            default:
                ((MessageEditActivity) owner.activity).busy = false;
                ((MessageEditActivity) owner.activity).btnMsgSubmit.setEnabled(true);
                ((MessageEditActivity) owner.activity).btnMsgSubmit.setText(R.string.message_submit);
        }
    }
}
