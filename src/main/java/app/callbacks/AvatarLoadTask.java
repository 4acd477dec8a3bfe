/*
 * Fetches the profile on a background thread and stores its base64 avatar through MiscUtil. It
 * then asks HomeUiUpdateTask to refresh the UI. An empty avatar clears the stored image and posts
 * action 1, and a client error posts action 2.
 */
package app.callbacks;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.HomeActivity;

import app.overlay.MiscUtil;

/** Fetches the current user's avatar in background and refreshes it on the UI thread. */
public final class AvatarLoadTask implements Runnable {
    public final HomeActivity activity;

    public AvatarLoadTask(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        HomeActivity self = activity;
        try {
            Models.UserProfile profile = ZalretoClient.getInstance().profileGet();
            // A null avatar and an empty one are handled the same way.
            if (profile.avatar == null || profile.avatar.isEmpty()) {
                MiscUtil.clearAvatar();
                self.runOnUiThread(new HomeUiUpdateTask(this, 1));
                return;
            }
            // If storing the image fails, nothing is posted and the current image stays on screen.
            if (MiscUtil.saveAvatarFromBase64(profile.avatar)) {
                self.runOnUiThread(new HomeUiUpdateTask(this, 0));
            }
        } catch (ZalretoException ignored) {
            self.runOnUiThread(new HomeUiUpdateTask(this, 2));
        }
    }
}
