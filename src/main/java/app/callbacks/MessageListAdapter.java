/*
 * Renders a message list activity's messages as rounded white cards. Each card shows the sender,
 * time, a one-line summary and an unread dot. The list is kept by reference, so the activity's
 * edits to it appear after notifyDataSetChanged. Unread state is read from the activity's
 * readMessageIds on every bind.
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
import com.zalreto.zalreto.ui.MessageListActivity;

import java.util.ArrayList;
import java.util.List;

import com.zalreto.zalreto.util.ThemeManager;
import graphics.DrawableFactory;

public final class MessageListAdapter extends BaseAdapter {
    public final MessageListActivity activity;
    public final List messages;

    public MessageListAdapter(MessageListActivity activity, ArrayList messages) {
        this.activity = activity;
        this.messages = messages;
    }

    public final int getCount() { return messages.size(); }
    public final Object getItem(int position) { return messages.get(position); }
    /**
     * Uses the server id as the row id, so every element must be a Models.MessageItem or the cast
     * throws.
     */
    public final long getItemId(int position) {
        Models.MessageItem item = (Models.MessageItem) messages.get(position);
        return item.id;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        MessageListActivity host = activity;
        // Reuses a recycled row when one is given. Every view in it is set again below, so nothing
        // carries over from the previous item.
        if (convertView == null) {
            convertView = host.getLayoutInflater().inflate(R.layout.item_message, parent, false);
        }

        Models.MessageItem item = (Models.MessageItem) messages.get(position);

        TextView tvUsername = (TextView) convertView.findViewById(R.id.tvMsgUsername);
        TextView tvTime = (TextView) convertView.findViewById(R.id.tvMsgTime);
        TextView tvSummary = (TextView) convertView.findViewById(R.id.tvMsgSummary);
        View viewUnread = convertView.findViewById(R.id.viewUnread);

        tvUsername.setText(TextUtils.isEmpty(item.username) ? "匿名" : item.username);
        tvTime.setText(TextUtils.isEmpty(item.createdAt) ? "--" : item.createdAt);

        // Prefers the contact name and falls back to the raw contact value when the name is null
        // or blank after trimming.
        String contactName = item.contactName == null ? "" : item.contactName.trim();
        if (contactName.isEmpty()) {
            contactName = item.contact == null ? "" : item.contact.trim();
        }
        // Newlines become spaces so the summary fits on one line. For example, contact "x" with
        // content "a\nb" gives "x · a b", while no contact and no content gives "(无内容)".
        String content = item.content == null ? "" : item.content.trim().replace('\n', ' ');
        String summary = contactName.isEmpty()
                ? (content.isEmpty() ? "(无内容)" : content)
                : (content.isEmpty() ? contactName : contactName + " · " + content);
        tvSummary.setText(summary);

        // The read set holds ids as strings, so the long id is converted before the lookup.
        boolean unread = !host.readIds.contains(String.valueOf(item.id));
        viewUnread.setVisibility(unread ? View.VISIBLE : View.GONE);
        if (viewUnread.getVisibility() == View.VISIBLE) {
            viewUnread.setBackgroundColor(ThemeManager.getTheme().accent);
        }

        ThemeManager.Theme theme = ThemeManager.getTheme();
        GradientDrawable cardBg = DrawableFactory.createShape(0);
        cardBg.setCornerRadius(host.dp(22));
        // -1 is opaque white as an ARGB int. The border colour is read from the current theme on
        // each bind, so a theme change shows on the next redraw.
        cardBg.setColor(-1);
        cardBg.setStroke(host.dp(1), theme.primaryBorder);
        convertView.setBackground(cardBg);

        return convertView;
    }
}
