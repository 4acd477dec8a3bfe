/*
 * Asks the server to purge one recycle-bin item by kind and id. Then it hands the result to the
 * recycle screen's UI thread.
 */
package app.callbacks;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.RecycleActivity;

public final class RecyclePurgeTask implements Runnable {
    public final RecycleActivity activity;
    public final Models.RecycleItem item;

    public RecyclePurgeTask(RecycleActivity recycleActivity, Models.RecycleItem recycleItem) {
        this.activity = recycleActivity;
        this.item = recycleItem;
    }

    @Override
    public void run() {
        try {
            ZalretoClient.getInstance().recyclePurge(this.item.kind, this.item.id);
            // Posted only when recyclePurge returns normally; on a ZalretoException the error task
            // is posted instead and RecyclePurgeDoneTask never runs.
            this.activity.runOnUiThread(new RecyclePurgeDoneTask(this));
        }
        catch (ZalretoException e) {
            this.activity.runOnUiThread(new ErrorToastTask(15, this, e));
        }
    }
}
