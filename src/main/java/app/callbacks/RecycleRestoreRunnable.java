/*
 * Finishes a successful restore on screen. It shows a toast, removes the item by kind and id,
 * refreshes the list, toggles the empty view, and clears loading so another recycle action can
 * start.
 */
package app.callbacks;

import android.view.View;
import android.widget.Toast;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.RecycleActivity;

public final class RecycleRestoreRunnable implements Runnable {
    public final RecycleRestoreTask loader;

    public RecycleRestoreRunnable(final RecycleRestoreTask loader) {
        this.loader = loader;
    }

    @Override
    public final void run() {
        Toast.makeText(this.loader.activity, R.string.recycle_restore_success, Toast.LENGTH_SHORT).show();
        final RecycleRestoreTask task = this.loader;
        final RecycleActivity activity = task.activity;
        final Models.RecycleItem item = task.item;
        RecycleActivity.removeItem(activity, item.kind, item.id);
        this.loader.activity.adapter.notifyDataSetChanged();
        final RecycleActivity owner = this.loader.activity;
        // Visibility 0 is VISIBLE and 8 is GONE, so the empty view shows only when no items
        // remain.
        owner.emptyView.setVisibility(owner.items.isEmpty() ? View.VISIBLE : View.GONE);
        this.loader.activity.loading = false;
    }
}
