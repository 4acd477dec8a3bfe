/*
 * Loads the user's feedback message list in the background for the FeedbackActivity.
 */
package app.callbacks;

import android.app.Activity;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.FeedbackActivity;

import java.util.List;

public final class MessageListLoader implements Runnable {
    public final FeedbackActivity activity;

    public MessageListLoader(FeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        final Activity activity = this.activity;
        try {
            final List<Models.MessageItem> messageMyList = ZalretoClient.getInstance().messageMyList();
            // Both outcomes return to the UI thread as a ResultDispatchTask: mode 6 carries the
            // list and mode 7 the exception.
            activity.runOnUiThread(new ResultDispatchTask(6, this, messageMyList));
        }
        catch (ZalretoException ex) {
            activity.runOnUiThread(new ResultDispatchTask(7, this, ex));
        }
    }
}
