/*
 * ServerCallTask posts this to the UI thread after publishing a notice. Action 0 shows the success
 * toast and closes the activity. Any other action clears publishing so the user can try again.
 */
package app.callbacks;

import android.widget.Toast;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.ui.PublishNoticeActivity;

public final class PublishResultUiTask implements Runnable {
    public final int action;
    public final ServerCallTask owner;

    public PublishResultUiTask(ServerCallTask owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // publishing is left set on success because the activity is closing.
                Toast.makeText((PublishNoticeActivity) owner.activity, R.string.publish_notice_success, Toast.LENGTH_SHORT).show();
                ((PublishNoticeActivity) owner.activity).finish();
                return;
            default:
                ((PublishNoticeActivity) owner.activity).publishing = false;
        }
    }
}
