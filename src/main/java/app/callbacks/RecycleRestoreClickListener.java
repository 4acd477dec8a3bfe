/*
 * Dialog handler that starts a background RecycleRestoreTask for one recycle-bin item on behalf of
 * its activity.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.RecycleActivity;

public final class RecycleRestoreClickListener implements DialogInterface.OnClickListener {
    public final RecycleActivity activity;
    public final Models.RecycleItem item;

    public RecycleRestoreClickListener(final RecycleActivity activity, final Models.RecycleItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        final RecycleActivity activity = this.activity;
        final Models.RecycleItem item = this.item;
        // The activity's loading flag allows only one recycle action at a time. Clicks while it is
        // set are ignored, and RecycleRestoreRunnable clears it after a successful restore.
        if (!activity.loading) {
            activity.loading = true;
            new Thread((Runnable) new RecycleRestoreTask(activity, item)).start();
        }
    }
}
