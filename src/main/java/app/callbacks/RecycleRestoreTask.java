/*
 * Background job that restores one recycle-bin entry on the server, identified by its kind and id,
 * then hands the result to the UI thread.
 */
package app.callbacks;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.RecycleActivity;

// 后台恢复回收站条目
public final class RecycleRestoreTask implements Runnable {
    public final RecycleActivity activity;
    public final Models.RecycleItem item;

    public RecycleRestoreTask(RecycleActivity activity, Models.RecycleItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        try {
            ZalretoClient.getInstance().recycleRestore(item.kind, item.id);
            activity.runOnUiThread(new RecycleRestoreRunnable(this));
        } catch (ZalretoException e) {
            // Only ZalretoException is handled; it is posted with kind 14 and nothing further runs
            // on failure.
            activity.runOnUiThread(new ErrorToastTask(14, this, e));
        }
    }
}
