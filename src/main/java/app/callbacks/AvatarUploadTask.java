/*
 * Serves two profile-screen jobs, chosen by the constructor used. Mode 0 wraps a Runnable and runs
 * it only while the activity is alive and its generation is unchanged. Mode 1 uploads avatar data
 * on the calling thread and posts the outcome through ProfileActivity.postIfCurrent with the
 * generation captured at construction, so results for a stale screen state are dropped.
 */
package app.callbacks;

import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.ProfileActivity;
import app.crash.DispatchRunnable;

/** Multi-purpose runnable for ProfileActivity background tasks. */
public final class AvatarUploadTask implements Runnable {
    public final int mode;
    public final ProfileActivity activity;
    /**
     * Holds the activity's generation at construction time and is compared against the current
     * value before any result is applied.
     */
    public final int generation;
    public final Object payload;

    /** Generation guard: mode 0, payload = Runnable run only while still current. */
    public AvatarUploadTask(ProfileActivity activity, int gen, Runnable onDone) {
        mode = 0; this.activity = activity; generation = gen; payload = onDone;
    }

    /** Avatar upload: mode 1, payload = avatarData String. */
    public AvatarUploadTask(ProfileActivity activity, String data, int gen) {
        mode = 1; this.activity = activity; payload = data; generation = gen;
    }

    public void run() {
        switch (mode) {
            case 0:
                // A task built at generation 3 does nothing once the activity has moved to
                // generation 4, is finishing or is destroyed.
                if (!activity.destroyed && !activity.isFinishing() && generation == activity.generation) {
                    ((Runnable) payload).run();
                }
                break;
            default:
                try {
                    // Only ZalretoException is caught: success posts a DispatchRunnable, and
                    // failure posts an ErrorToastTask that carries the exception.
                    ZalretoClient.getInstance().accountUpdateAvatar((String) payload);
                    ProfileActivity.postIfCurrent(activity, generation, new DispatchRunnable(13, this));
                } catch (ZalretoException e) {
                    ProfileActivity.postIfCurrent(activity, generation, new ErrorToastTask(7, this, e));
                }
                break;
        }
    }
}
