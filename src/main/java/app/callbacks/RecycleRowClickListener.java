/*
 * Row click listener that RecycleAdapter creates for each recycle-bin entry. A tap asks the
 * recycle screen to confirm restoring the item that was bound to the row when getView last ran.
 */
package app.callbacks;

import android.view.View;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.RecycleActivity;

public final class RecycleRowClickListener implements View.OnClickListener {
    public final RecycleAdapter adapter;
    public final Models.RecycleItem item;

    public RecycleRowClickListener(RecycleAdapter adapter, Models.RecycleItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        adapter.activity.showItemDialog(item);
    }
}
