/*
 * Click listener for one RecycleItem: a click passes the adapter's activity and this item to
 * RecycleActivity.confirmPurge.
 */
package app.callbacks;

import android.view.View;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.RecycleActivity;

public final class RecyclePurgeClickListener implements View.OnClickListener {

    public final RecycleAdapter owner;
    public final Models.RecycleItem recycleItem;

    public RecyclePurgeClickListener(RecycleAdapter owner, Models.RecycleItem recycleItem) {
        this.owner = owner;
        this.recycleItem = recycleItem;
    }

    @Override
    public final void onClick(View view) {
        // Uses the item bound at construction, not one looked up when the click happens.
        this.owner.activity.confirmPurge(this.recycleItem);
    }
}
