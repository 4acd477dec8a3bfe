/*
 * Runs one of two UI updates on the notices screen held by a DispatchRunnable. Mode 0 marks every
 * notice read, and any other mode clears the loadStarted flag.
 */
package app.callbacks;

import app.crash.DispatchRunnable;
import com.zalreto.zalreto.ui.NoticesActivity;

public final class NoticesUpdateTask implements Runnable {
    public final int mode;
    public final DispatchRunnable owner;

    public NoticesUpdateTask(DispatchRunnable owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0: {
                NoticesActivity.markAllRead((NoticesActivity) this.owner.target);
                return;
            }
        }
        ((NoticesActivity) this.owner.target).loadStarted = false;
    }
}
