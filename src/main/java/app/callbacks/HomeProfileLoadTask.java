/*
 * Runs off the UI thread and fetches the profile, then the note list. It caches the registration
 * time, then posts both results to the home activity through ProfileStatsUpdateTask. A client
 * failure in either call posts DispatchRunnable code 4 instead, so the UI never gets a profile
 * without notes.
 */
package app.callbacks;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.HomeActivity;

import java.util.List;

import app.crash.DispatchRunnable;
import app.theme.AppUtils;

/** Loads profile + notes from the backend in background. */
public final class HomeProfileLoadTask implements Runnable {
    public final HomeActivity activity;

    public HomeProfileLoadTask(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        HomeActivity self = activity;
        try {
            Models.UserProfile profile = ZalretoClient.getInstance().profileGet();
            List<Models.NoteItem> noteItems = ZalretoClient.getInstance().noteList();
            // 缓存注册时间
            if (profile.registeredAt != null) {
                // This only writes when the server sent a time, so a missing value keeps whatever
                // was cached before. apply writes to disk asynchronously.
                AppUtils.getProfilePreferences().edit()
                        .putString("registered_at", profile.registeredAt)
                        .apply();
            }
            self.runOnUiThread(new ProfileStatsUpdateTask(this, profile, noteItems));
        } catch (ZalretoException ex) {
            self.runOnUiThread(new DispatchRunnable(4, this));
        }
    }
}
