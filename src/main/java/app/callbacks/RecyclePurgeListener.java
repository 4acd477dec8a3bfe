/*
 * Confirms permanent deletion of a recycle-bin entry by starting a purge on a new thread.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.RecycleActivity;

// 删除回调
public final class RecyclePurgeListener implements DialogInterface.OnClickListener {
    public final RecycleActivity activity;
    public final Models.RecycleItem item;

    public RecyclePurgeListener(RecycleActivity activity, Models.RecycleItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The loading flag is set before the thread starts, so repeated taps while a request runs
        // start nothing; nothing in this listener clears it.
        if (!activity.loading) {
            activity.loading = true;
            new Thread(new RecyclePurgeTask(activity, item)).start();
        }
    }
}
