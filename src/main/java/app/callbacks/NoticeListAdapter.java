/*
 * Feeds the notice list straight from NoticesActivity.items without copying it. Each getView call
 * fills a recycled or newly inflated item_notice row. It styles the row by read state and target,
 * attaches fresh click and long-click listeners for that item, and gives it a new rounded card
 * background in the current theme colors.
 */
package app.callbacks;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.theme.SessionManager;
import app.theme.ThemeColors;
import app.theme.ThemeManager;
import graphics.DrawableFactory;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.NoticesActivity;

/** 公告列表适配器 */
public final class NoticeListAdapter extends BaseAdapter {
    public final NoticesActivity activity;

    public NoticeListAdapter(NoticesActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final int getCount() {
        // Count, item and id are read live from the activity's list, so changes appear only after
        // notifyDataSetChanged.
        return activity.items.size();
    }

    @Override
    public final Object getItem(int position) {
        return activity.items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return activity.items.get(position).id;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as is. Every view below is reset on each call, so nothing is
        // left over from its previous item.
        if (view == null) {
            view = View.inflate(activity, R.layout.item_notice, null);
        }
        Models.NoticeItem item = activity.items.get(position);

        final TextView title = view.findViewById(R.id.tvNoticeTitle);
        final TextView time = view.findViewById(R.id.tvNoticeTime);
        final TextView content = view.findViewById(R.id.tvNoticeContent);
        final TextView targetBadge = view.findViewById(R.id.tvNoticeBadge);
        final View unreadDot = view.findViewById(R.id.dotUnread);

        title.setText(item.title);
        time.setText(item.createdAt);
        content.setText(item.content);

        // Unread notices show the dot in the theme accent color and a bold black title. Read
        // notices hide the dot and use a normal dark gray title.
        if (!item.isRead) {
            unreadDot.setVisibility(View.VISIBLE);
            unreadDot.setBackgroundColor(ThemeManager.currentTheme().accentColor);
            title.setTextColor(activity.getResources().getColor(R.color.black));
            title.setTypeface(null, Typeface.BOLD);
        } else {
            unreadDot.setVisibility(View.GONE);
            title.setTextColor(activity.getResources().getColor(R.color.gray_dark));
            title.setTypeface(null, Typeface.NORMAL);
        }

        // The badge appears only for source 0, and then for admins or for notices aimed at one
        // user. For example, a non-admin viewing a notice with targetUserId 0 sees no badge, while
        // an admin sees the "all" text.
        if (item.source == 0 && (SessionManager.isAdmin() || item.targetUserId > 0L)) {
            targetBadge.setVisibility(View.VISIBLE);
            targetBadge.setText(item.targetUserId > 0L
                    ? activity.getString(R.string.notice_target_badge_user)
                    : activity.getString(R.string.notice_target_badge_all));
        } else {
            targetBadge.setVisibility(View.GONE);
        }

        // New listeners are attached on every bind, so a recycled row always acts on its current
        // item.
        view.setOnClickListener(new NoticeClickListener(this, item));
        view.setOnLongClickListener(new NoticeLongClickListener(this, item));

        GradientDrawable card = DrawableFactory.createDrawable(0);
        ThemeColors themeColor = ThemeManager.currentTheme();
        // Sizes are converted from dp: at density 2.0 the corner radius is 44 px and the stroke is
        // 2 px.
        float density = activity.getResources().getDisplayMetrics().density;
        //添加白色圆角边框
        card.setCornerRadius(Math.round(density * 22));
        card.setColor(0xFFFFFFFF);
        card.setStroke(Math.round(density * 1), themeColor.strokeColor);
        view.setBackground(card);
        return view;
    }
}
