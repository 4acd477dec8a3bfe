/*
 * Fetches the user's profile from the server, then posts either ProfileUiUpdater to fill the form
 * or an error result back to the settings screen.
 */
package app.callbacks;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.GeneralSettingsActivity;

public final class ProfileLoadTask implements Runnable {
    public final GeneralSettingsActivity activity;

    public ProfileLoadTask(GeneralSettingsActivity generalSettingsActivity) {
        this.activity = generalSettingsActivity;
    }

    @Override
    public void run() {
        try {
            final Models.UserProfile profile = ZalretoClient.getInstance().profileGet();
            // The profile is handed to the UI thread rather than applied here, because views may
            // only be touched on that thread.
            this.activity.runOnUiThread(new ProfileUiUpdater(this, profile));
        }
        catch (ZalretoException e) {
            this.activity.runOnUiThread(new ResultDispatchTask(8, this, e));
        }
    }
}
