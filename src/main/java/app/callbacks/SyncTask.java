/*
 * Fetches all sync data in the background and posts exactly one UI-thread task per outcome:
 * RefreshUiTask on success, and separate tasks for server errors, other exceptions and Errors.
 */
package app.callbacks;

import android.util.Log;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.HomeActivity;
import app.events.BackgroundJob;
import app.crash.DispatchRunnable;

public final class SyncTask implements Runnable {
    public final HomeActivity activity;
    public SyncTask(HomeActivity activity) { this.activity = activity; }

    @Override public void run() {
        try {
            Models.SyncData data = ZalretoClient.getInstance().syncAll();
            activity.runOnUiThread(new RefreshUiTask(this, data));
        } catch (ZalretoException e) {
            activity.runOnUiThread(new ResultDispatchTask(12, this, e));
        } catch (Exception e) {
            // The message and class name are copied out, so the UI side can still show the class
            // name when the message is null.
            Log.w("HomeActivity", "refresh unexpected error", e);
            final String msg = e.getMessage();
            final String simpleName = e.getClass().getSimpleName();
            activity.runOnUiThread(new BackgroundJob(this, msg, simpleName, 3));
        } catch (Error e) {
            // Errors are logged, and a task is still posted to the UI thread so it is not left
            // waiting after an Error.
            Log.e("HomeActivity", "refresh aborted by Error", e);
            activity.runOnUiThread(new DispatchRunnable(2, this));
        }
    }
}
