/*
 * Runs the full sync request off the UI thread and posts exactly one follow-up runnable to the
 * home screen, chosen by how the request ended. Success posts HomeSyncRefreshTask with the data;
 * client failures, other exceptions and Errors each get their own runnable and a log entry.
 */
package app.callbacks;

import android.util.Log;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.HomeActivity;

import app.crash.DispatchRunnable;
import app.events.BackgroundJob;

public final class HomeLoadAllTask implements Runnable {

    public final HomeActivity activity;

    public HomeLoadAllTask(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            Models.SyncData syncData = ZalretoClient.getInstance().syncAll();
            activity.runOnUiThread(new HomeSyncRefreshTask(this, syncData));
        } catch (ZalretoException e) {
            // Client failures are caught first, so they take code 13 and are not sent down the
            // generic exception path.
            activity.runOnUiThread(new ResultDispatchTask(13, this, e));
        } catch (Exception e) {
            Log.w("HomeActivity", "loadAll unexpected error", e);
            final String msg = e.getMessage();
            final String cls = e.getClass().getSimpleName();
            // Only the message and class name are passed on; the message may be null.
            activity.runOnUiThread(new BackgroundJob(this, msg, cls, 4));
        } catch (Error e) {
            Log.e("HomeActivity", "loadAll aborted by Error", e);
            // Errors are also caught so the UI still gets a DispatchRunnable with code 3 instead
            // of waiting forever.
            activity.runOnUiThread(new DispatchRunnable(3, this));
        }
    }
}
