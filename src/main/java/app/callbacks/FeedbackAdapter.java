/*
 * Backs the feedback history list with the items field, which loaders clear, refill and then
 * refresh with notifyDataSetChanged. An empty list still reports one row holding a placeholder
 * message, so the list never looks blank. Otherwise each message becomes one bordered TextView
 * showing its content, time, status and any reply.
 */
package app.callbacks;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.FeedbackActivity;

import graphics.DrawableFactory;
import com.zalreto.zalreto.util.ThemeManager;

import java.util.ArrayList;

// 反馈历史适配器
public final class FeedbackAdapter extends BaseAdapter {
    public final FeedbackActivity activity;
    public final ArrayList<Models.MessageItem> items = new ArrayList<Models.MessageItem>();

    public FeedbackAdapter(FeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // With no items, position 0 is the placeholder, which getItem maps to null and getItemId
        // to 0.
        return items.isEmpty() ? 1 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.isEmpty() ? null : items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return items.isEmpty() ? 0 : items.get(i).id;
    }

    @Override
    public View getView(int i, View v, ViewGroup p) {
        if (items.isEmpty()) {
            // The placeholder is built fresh on every call and never taken from v.
            TextView tv = new TextView(activity);
            tv.setText(R.string.feedback_empty);
            tv.setTextColor(activity.getColor(R.color.gray));
            tv.setTextSize(14);
            tv.setPadding(0, activity.dp(24), 0, 0);
            return tv;
        }

        // A recycled view may be any earlier row or the placeholder, so every attribute below is
        // set again and nothing carries over.
        TextView tv = (TextView) (v == null ? new TextView(activity) : v);
        Models.MessageItem item = items.get(i);
        // Only the exact strings "已处理" and "处理中" are recognized; any other status, null included,
        // shows as pending.
        String statusZh = "已处理".equals(item.status) ? activity.getString(R.string.feedback_status_processed)
                : "处理中".equals(item.status) ? activity.getString(R.string.admin_feedback_status_processing)
                : activity.getString(R.string.feedback_status_pending);
        boolean processed = "已处理".equals(item.status);

        StringBuilder sb = new StringBuilder(item.content);
        sb.append("\n").append(item.createdAt).append(" · ").append(statusZh);
        if (!TextUtils.isEmpty(item.reply)) {
            sb.append("\n").append(activity.getString(R.string.feedback_reply_prefix)).append(item.reply);
        }

        tv.setText(sb.toString());
        tv.setTextSize(14);
        tv.setTextColor(processed ? activity.getColor(R.color.gray) : activity.getColor(R.color.black));
        tv.setPadding(0, activity.dp(10), 0, activity.dp(10));
        tv.setSingleLine(false);

        // The border colour is read from the current theme on each bind, so rows rebuilt after a
        // theme change pick it up.
        ThemeManager.Theme t = ThemeManager.getTheme();
        GradientDrawable bg = DrawableFactory.createGradient(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(activity.dp(22));
        bg.setColor(0xFFFFFFFF);
        bg.setStroke(activity.dp(1), t.primaryBorder);
        tv.setBackground(bg);
        return tv;
    }
}
