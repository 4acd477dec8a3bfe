/*
 * ServerCallTask posts this to the UI thread after a feedback save. Action 0 shows the saved toast
 * and reloads the list on a new thread with AdminFeedbackLoadTask. Any other action clears loading
 * so the admin can save again.
 */
package app.callbacks;

import android.widget.Toast;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.ui.AdminFeedbackActivity;

public final class FeedbackResultUiTask implements Runnable {
    public final int action;
    public final ServerCallTask owner;

    public FeedbackResultUiTask(ServerCallTask owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // loading is not reset on this path.
                Toast.makeText(owner.activity, R.string.admin_feedback_saved, Toast.LENGTH_SHORT).show();
                AdminFeedbackActivity activity = (AdminFeedbackActivity) owner.activity;
                new Thread(new AdminFeedbackLoadTask(activity)).start();
                return;
            default:
                ((AdminFeedbackActivity) owner.activity).loading = false;
        }
    }
}
