/*
 * Runs on the UI thread with an action code from AvatarLoadTask. Code 1 clears the image and shows
 * the placeholder. Code 0 and every other code reload the avatar through the activity.
 */
package app.callbacks;

import com.zalreto.zalreto.R;

/** Dispatches the UI-side work for loadAvatar's background decode back onto the UI thread. */
public final class HomeUiUpdateTask implements Runnable {
    public final int action;
    public final AvatarLoadTask target;

    public HomeUiUpdateTask(AvatarLoadTask target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                target.activity.loadAvatar();
                return;
            case 1:
                // Clearing the drawable first lets the placeholder background show through.
                target.activity.ivAvatar.setImageDrawable(null);
                target.activity.ivAvatar.setBackgroundResource(R.drawable.bg_avatar_placeholder);
                return;
            default:
                // Code 2, which AvatarLoadTask posts on a client failure, reaches this branch and
                // also calls loadAvatar.
                target.activity.loadAvatar();
                return;
        }
    }
}
