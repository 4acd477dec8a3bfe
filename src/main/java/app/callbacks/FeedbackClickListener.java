/*
 * One listener class serves two buttons of the feedback screen, chosen by the id passed at
 * construction. Id 0 closes the screen. Any other id validates the contact and content fields and
 * starts a submission.
 */
package app.callbacks;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.ui.FeedbackActivity;

import app.events.BackgroundJob;
import app.util.ViewUtils;

public final class FeedbackClickListener implements View.OnClickListener {
    public final int id;
    public final FeedbackActivity activity;

    public FeedbackClickListener(final FeedbackActivity activity, final int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.id) {
            case 0: {
                final FeedbackActivity activity = this.activity;
                activity.finish();
                return;
            }
            default: {
                // The activity's submitting flag blocks a second submission while one is in
                // flight. Only the non-zero mode of FeedbackResultRunnable sets it back to false.
                if (!activity.submitting) {
                    final String contact = ViewUtils.textOf(activity.contactInput);
                    final String content = ViewUtils.textOf(activity.contentInput);
                    // Contact is checked before content, so if both are empty only the
                    // contact-required toast appears.
                    if (TextUtils.isEmpty(contact)) {
                        Toast.makeText(activity, R.string.feedback_contact_required, Toast.LENGTH_SHORT).show();
                    }
                    else if (TextUtils.isEmpty(content)) {
                        Toast.makeText(activity, R.string.feedback_content_required, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // The flag and the disabled button are set before the thread starts, so a
                        // quick second tap is rejected. BackgroundJob receives both texts and mode
                        // 2.
                        activity.submitting = true;
                        activity.submitButton.setEnabled(false);
                        new Thread(new BackgroundJob(activity, contact, content, 2)).start();
                    }
                }
                return;
            }
        }
    }
}
