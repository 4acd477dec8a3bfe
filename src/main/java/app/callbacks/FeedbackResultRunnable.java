/*
 * Applies the result of a feedback submission to the screen that owns the BackgroundJob, reaching
 * that screen through the job's owner field.
 */
package app.callbacks;

import android.widget.Toast;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.ui.FeedbackActivity;

import app.events.BackgroundJob;

public final class FeedbackResultRunnable implements Runnable {
    public final int mode;
    public final BackgroundJob submitTask;

    public FeedbackResultRunnable(final BackgroundJob submitTask, final int mode) {
        this.mode = mode;
        this.submitTask = submitTask;
    }

    @Override
    public final void run() {
        // Mode 0: submission succeeded; otherwise the submit button is re-enabled.
        switch (this.mode) {
            case 0: {
                final BackgroundJob submitTask = this.submitTask;
                // On success the content box is cleared. A MessageListLoader is then started on a
                // new thread; it fetches the list and posts it back through runOnUiThread.
                Toast.makeText((FeedbackActivity) submitTask.owner, R.string.feedback_submit_success, Toast.LENGTH_SHORT).show();
                ((FeedbackActivity) submitTask.owner).contentInput.setText("");
                final FeedbackActivity owner = (FeedbackActivity) submitTask.owner;
                owner.getClass();
                new Thread(new MessageListLoader(owner)).start();
                return;
            }
            // Only this failure path clears submitting and re-enables the button. The success path
            // leaves both as they are.
            default:
                ((FeedbackActivity) this.submitTask.owner).submitting = false;
                ((FeedbackActivity) this.submitTask.owner).submitButton.setEnabled(true);
                return;
        }
    }
}
