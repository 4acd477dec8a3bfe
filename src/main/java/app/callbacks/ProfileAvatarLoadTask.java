/*
 * Refreshes the locally stored avatar from the server profile in the background and then asks the
 * profile screen to redraw it. It posts a ProfileAvatarUpdateTask through postIfCurrent, with the
 * action value captured when the task was built.
 */
package app.callbacks;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.ProfileActivity;

import app.overlay.MiscUtil;

public final class ProfileAvatarLoadTask implements Runnable {

    public final ProfileActivity activity;
    public final int action;

    public ProfileAvatarLoadTask(ProfileActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void run() {
        try {
            Models.UserProfile profile = ZalretoClient.getInstance().profileGet();
            String avatar = profile.avatar;
            // A null or empty avatar field means the profile has none, which is handled in the
            // else branch.
            if (avatar != null && !avatar.isEmpty()) {
                // The redraw (code 0) is posted only when saving the decoded image reported
                // success; if it did not, nothing is posted.
                if (MiscUtil.saveAvatarFromBase64(profile.avatar))
                    ProfileActivity.postIfCurrent(activity, action, new ProfileAvatarUpdateTask(this, 0));
            } else {
                // The local copy is cleared first, so the placeholder shown by code 1 matches what
                // is stored.
                MiscUtil.clearAvatar();
                ProfileActivity.postIfCurrent(activity, action, new ProfileAvatarUpdateTask(this, 1));
            }
        } catch (ZalretoException loadError) {
            // On a request failure, code 2 redraws whatever avatar is already stored.
            ProfileActivity.postIfCurrent(activity, action, new ProfileAvatarUpdateTask(this, 2));
        }
    }
}
