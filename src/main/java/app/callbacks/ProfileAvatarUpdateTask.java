/*
 * Updates the profile avatar view on the UI thread after ProfileAvatarLoadTask finishes, using the
 * activity kept by that task.
 */
package app.callbacks;

import com.zalreto.zalreto.R;

public final class ProfileAvatarUpdateTask implements Runnable {

    public final ProfileAvatarLoadTask owner;
    public final int action;

    public ProfileAvatarUpdateTask(ProfileAvatarLoadTask owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (action) {
            // Code 0 is a freshly saved avatar and code 2 a failed request; both redraw from
            // whatever avatar is stored.
            case 0:
                owner.activity.updateAvatarImage();
                break;
            case 1:
                // Code 1 means the profile has no avatar, so the image is removed and the
                // placeholder background is shown.
                owner.activity.avatarView.setImageDrawable(null);
                owner.activity.avatarView.setBackgroundResource(R.drawable.bg_avatar_placeholder);
                break;
            default:
                owner.activity.updateAvatarImage();
        }
    }
}
