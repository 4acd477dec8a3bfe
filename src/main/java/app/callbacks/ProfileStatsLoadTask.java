/*
 * Loads the profile and the note list together in the background, caches the registration time in
 * profile preferences, and hands the results to the profile screen. Each result goes through
 * ProfileActivity.postIfCurrent along with the action value captured when the task was built.
 */
package app.callbacks;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.ProfileActivity;

import app.theme.AppUtils;
import app.crash.DispatchRunnable;

import java.util.List;

public final class ProfileStatsLoadTask implements Runnable {

    public final ProfileActivity activity;
    public final int action;

    public ProfileStatsLoadTask(ProfileActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void run() {
        try {
            Models.UserProfile profile = ZalretoClient.getInstance().profileGet();
            List<Models.NoteItem> notes = ZalretoClient.getInstance().noteList();
            // The stored registration time is only overwritten when the server sent one, so an
            // earlier value survives a missing field.
            if (profile.registeredAt != null)
                AppUtils.getProfilePreferences().edit().putString("registered_at", profile.registeredAt).apply();
            ProfileActivity.postIfCurrent(activity, action, new ProfileLoadedTask(this, profile, notes));
        } catch (ZalretoException loadError) {
            // Either call can throw; in both cases no partial data is posted, only a
            // DispatchRunnable with code 12.
            ProfileActivity.postIfCurrent(activity, action, new DispatchRunnable(12, this));
        }
    }
}
