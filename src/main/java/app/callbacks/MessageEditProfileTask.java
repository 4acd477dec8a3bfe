/*
 * Fetches the user profile off the UI thread and posts MessageEditProfileUiTask with it back to
 * the message edit screen. A client exception just drops the result, so nothing is posted.
 */
package app.callbacks;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.MessageEditActivity;

public final class MessageEditProfileTask implements Runnable {

    public final MessageEditActivity activity;

    public MessageEditProfileTask(MessageEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            Models.UserProfile profile = ZalretoClient.getInstance().profileGet();
            activity.runOnUiThread(new EmailFillTask(this, profile));
        } catch (ZalretoException ignored) {
        }
    }
}
