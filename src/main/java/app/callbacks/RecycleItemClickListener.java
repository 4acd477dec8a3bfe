/*
 * For a tapped recycle bin item, hides the purge buttons and then opens the restore confirmation.
 */
package app.callbacks;

import android.view.View;
import android.widget.AdapterView;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.RecycleActivity;

/**
 * 回收站列表项点击监听类
 */
public final class RecycleItemClickListener implements AdapterView.OnItemClickListener {
	public final RecycleActivity activity;
	public RecycleItemClickListener(RecycleActivity activity) { this.activity = activity; }
	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		// Out-of-range positions return early so the list access below cannot throw.
		if (position < 0 || position >= activity.items.size()) return;
		Models.RecycleItem item = (Models.RecycleItem) activity.items.get(position);
		activity.hidePurgeForAll();
		activity.showItemDialog(item);
	}
}
