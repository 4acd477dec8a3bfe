/*
 * Looks up the signed-in user's email in the background and, when there is one, posts
 * ErrorToastTask with code 17 and that email to the reset password screen's UI thread.
 */
package app.callbacks;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.ResetPasswordActivity;

public final class ResetPasswordEmailTask implements Runnable {

    public final ResetPasswordActivity activity;

    public ResetPasswordEmailTask(ResetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            Models.UserProfile profile = ZalretoClient.getInstance().profileGet();
            // A null profile, a null email and an email that is only whitespace all end up as the
            // empty string, so no runnable is posted for them.
            String email = profile != null && profile.email != null ? profile.email.trim() : "";
            if (email.isEmpty()) return;
            activity.runOnUiThread(new ErrorToastTask(17, this, email));
        } catch (ZalretoException ignored) {
        }
    }
}
