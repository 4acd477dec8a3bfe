/*
 * List adapter for the recycle-bin screen that reads straight from the activity's items list.
 * After changing that list, the activity must call notifyDataSetChanged. Each row shows the entry
 * type, deletion time, title and a summary. A row gets a swipe touch listener once, when it is
 * created, and a tap listener that asks to restore the entry.
 */
package app.callbacks;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import graphics.DrawableFactory;
import com.zalreto.zalreto.util.ThemeManager;
import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.RecycleActivity;

public final class RecycleAdapter extends BaseAdapter {
    public final RecycleActivity activity;

    public RecycleAdapter(RecycleActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int getCount() {
        return activity.items.size();
    }

    @Override
    public final Object getItem(int i) {
        return activity.items.get(i);
    }

    @Override
    public final long getItemId(int i) {
        // Row ids are the entries' own server ids, not positions.
        return activity.items.get(i).id;
    }

    @Override
    public final View getView(int i, View view, ViewGroup parent) {
        NoticeItemViewHolder holder;
        // New rows are inflated and their views are cached in a holder stored as the tag. The
        // swipe listener is attached only here, so a recycled row keeps the listener bound to its
        // holder.
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.item_recycle, parent, false);
            holder = new NoticeItemViewHolder();
            holder.root = view.findViewById(R.id.rowRoot);
            holder.titleView = view.findViewById(R.id.tvKind);
            holder.timeView = view.findViewById(R.id.tvDeletedAt);
            holder.contentView = view.findViewById(R.id.tvTitle);
            holder.badgeView = view.findViewById(R.id.tvSummary);
            holder.actionButton = view.findViewById(R.id.btnPurge);
            view.setTag(holder);
            holder.root.setOnTouchListener(new SwipeTouchListener(activity, holder));
        } else {
            holder = (NoticeItemViewHolder) view.getTag();
        }
        Models.RecycleItem item = activity.items.get(i);
        boolean isNote = "note".equals(item.kind);
        holder.titleView.setText(activity.getString(isNote ? R.string.recycle_type_note : R.string.recycle_type_todo));
        // Apply theme-aware color
        ThemeManager.Theme theme = ThemeManager.getTheme();
        int accentColor = isNote ? theme.primary : theme.primaryPressed;
        holder.titleView.setTextColor(accentColor);
        holder.timeView.setText(item.deletedAt == null ? "" : item.deletedAt);
        holder.contentView.setText(activity.displayTitle(item));
        String subtitle;
        if ("note".equals(item.kind)) {
            String content = item.content == null ? "" : item.content.trim();
            if (content.isEmpty()) {
                subtitle = "（空内容）";
            } else {
                subtitle = content.length() > 60 ? content.substring(0, 60) + "…" : content;
            }
        } else {
            subtitle = item.done ? "已完成" : "未完成";
        }
        holder.badgeView.setText(subtitle);
        // Hide the action button
        holder.actionButton.setVisibility(View.GONE);

        // Click listeners are replaced on every bind, so a recycled row acts on the item now at
        // this position.
        holder.actionButton.setOnClickListener(new RecyclePurgeClickListener(this, item));
        holder.root.setOnClickListener(new RecycleRowClickListener(this, item));
        View root = holder.root;
        if (root != null) {
            ThemeManager.Theme themeColors = ThemeManager.getTheme();
            // The background has 22 dp corners, a white fill (-1 is 0xFFFFFFFF) and a 1 dp border
            // in the theme's border color. At density 3.0 that is a 66 px radius and a 3 px
            // stroke.
            GradientDrawable bg = DrawableFactory.createGradient(0);
            bg.setCornerRadius(Math.round(activity.getResources().getDisplayMetrics().density * 22));
            bg.setColor(-1);
            bg.setStroke(Math.round(activity.getResources().getDisplayMetrics().density * 1), themeColors.primaryBorder);
            root.setBackground(bg);
        }
        return view;
    }
}
