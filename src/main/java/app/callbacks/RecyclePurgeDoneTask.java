/*
 * Runs on the UI thread after a successful purge. It shows a toast, drops the item from the list
 * by kind and id, and redraws the list. Then it clears the loading flag.
 */
package app.callbacks;

import android.view.View;
import android.widget.Toast;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.ui.RecycleActivity;

public final class RecyclePurgeDoneTask implements Runnable {
    public final RecyclePurgeTask task;

    public RecyclePurgeDoneTask(RecyclePurgeTask purgeTask) {
        this.task = purgeTask;
    }

    @Override
    public void run() {
        Toast.makeText(this.task.activity, R.string.recycle_purge_success, Toast.LENGTH_SHORT).show();
        RecycleActivity.removeItem(this.task.activity, this.task.item.kind, this.task.item.id);
        this.task.activity.adapter.notifyDataSetChanged();
        // The placeholder shows only once the list is empty, so the removal above must come first
        // for this check to see it.
        this.task.activity.emptyView.setVisibility(this.task.activity.items.isEmpty() ? View.VISIBLE : View.GONE);
        this.task.activity.loading = false;
    }
}
