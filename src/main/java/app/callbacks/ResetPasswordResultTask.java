/*
 * Shows the outcome of a password reset on the UI thread, using the activity kept in the shared
 * ApiCallTask.
 */
package app.callbacks;

import android.widget.Toast;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.ui.ResetPasswordActivity;

public final class ResetPasswordResultTask implements Runnable {

    public final ApiCallTask owner;
    public final int what;

    public ResetPasswordResultTask(ApiCallTask owner, int what) {
        this.what = what;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (what) {
            case 0:
                // Code 0 means success: a fixed toast is shown and the screen closes.
                Toast.makeText((ResetPasswordActivity) owner.activity, "密码已重置，请登录", Toast.LENGTH_SHORT).show();
                ((ResetPasswordActivity) owner.activity).finish();
                break;
            // Any other code clears the sending flag, enables the reset button again and restores
            // its label from resources so the user can retry. The holder's activity must be a
            // ResetPasswordActivity or the casts fail.
            default:
                ((ResetPasswordActivity) owner.activity).sending = false;
                ((ResetPasswordActivity) owner.activity).resetButton.setEnabled(true);
                ResetPasswordActivity activity = (ResetPasswordActivity) owner.activity;
                activity.resetButton.setText(activity.getString(R.string.reset_button));
        }
    }
}
