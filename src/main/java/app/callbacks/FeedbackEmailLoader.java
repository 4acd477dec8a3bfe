/*
 * Fetches the profile's email in the background and posts it to the feedback screen as a mode-4
 * ResultDispatchTask.
 */
package app.callbacks;

import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.FeedbackActivity;

public final class FeedbackEmailLoader implements Runnable {
    public final FeedbackActivity activity;

    public FeedbackEmailLoader(FeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            String profile = ZalretoClient.getInstance().profileGet().email;
            // If the client throws, the catch is empty and nothing is posted, so the screen gets
            // no update.
            this.activity.runOnUiThread(new ResultDispatchTask(4, this, profile));
        }
        catch (ZalretoException e) {
        }
    }
}
