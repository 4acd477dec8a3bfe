/*
 * Shows a detail dialog for a tapped message and marks the message read. Empty fields get
 * placeholders, the close button gets the current theme's card styling, and the dialog is sized
 * relative to the screen. Read state is a set of message id strings held by the list screen; it is
 * saved to preferences under "message_read_ids" and then the adapter is told to redraw.
 */
package app.callbacks;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.zalreto.zalreto.util.ThemeManager;
import graphics.DrawableFactory;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.MessageListActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class MessageItemClickListener implements AdapterView.OnItemClickListener {

    public final MessageListActivity activity;
    public final List messages;
    public final MessageListAdapter adapter;

    public MessageItemClickListener(MessageListActivity activity, ArrayList messages, MessageListAdapter adapter) {
        this.activity = activity;
        this.messages = messages;
        this.adapter = adapter;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // The position indexes the same list the adapter shows, so the two must stay in the same
        // order.
        Models.MessageItem item = (Models.MessageItem) messages.get(position);
        MessageListActivity listActivity = activity;
        String username = item.username;
        // Every field falls back to a placeholder when it is null or empty: a fixed name for the
        // sender, "-" for contact and content, and "--" for the time.
        if (TextUtils.isEmpty(username)) username = "匿名";
        String contactName = item.contactName;
        if (TextUtils.isEmpty(contactName)) contactName = "-";
        String contact = item.contact;
        if (TextUtils.isEmpty(contact)) contact = "-";
        String content = item.content;
        if (TextUtils.isEmpty(content)) content = "-";
        String time = item.createdAt;
        if (TextUtils.isEmpty(time)) time = "--";
        Dialog dialog = new Dialog(listActivity);
        // The title bar is dropped before setContentView, because window features have to be
        // requested before content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_message_detail);
        ((TextView) dialog.findViewById(R.id.tvDetailUsername))
                .setText(listActivity.getString(R.string.message_detail_username, username));
        ((TextView) dialog.findViewById(R.id.tvDetailTime))
                .setText(listActivity.getString(R.string.message_detail_time, time));
        ((TextView) dialog.findViewById(R.id.tvDetailContactName))
                .setText(listActivity.getString(R.string.message_detail_contact_name, contactName));
        ((TextView) dialog.findViewById(R.id.tvDetailContact))
                .setText(listActivity.getString(R.string.message_detail_contact, contact));
        TextView tvContent = dialog.findViewById(R.id.tvDetailContent);
        // The content label is joined directly to the text, so the resource string supplies its
        // own separator.
        tvContent.setText(listActivity.getString(R.string.message_detail_content) + content);
        Button btnClose = dialog.findViewById(R.id.btnDetailClose);
        if (btnClose != null) {
            ThemeManager.Theme theme = ThemeManager.getTheme();
            // The button background is a rounded shape filled with the card color and given a 1dp
            // border in the card border color, so it follows the active theme.
            GradientDrawable btnBg = DrawableFactory.createShape(0);
            btnBg.setColor(theme.primary);
            btnBg.setStroke(listActivity.dp(1), theme.primaryBorder);
            btnBg.setCornerRadius(listActivity.dp(6));
            btnClose.setBackground(btnBg);
        }
        dialog.findViewById(R.id.btnDetailClose).setOnClickListener(new DialogDismissListener(dialog));
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the layout's own background and corners show
            // instead of the default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(window.getAttributes());
            // Width is 86% of the screen width, truncated to whole pixels: 1080 px gives 928.8,
            // stored as 928. Height wraps the content.
            params.width = (int) (listActivity.getResources().getDisplayMetrics().widthPixels * 0.86f);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
        dialog.show();
        // Mark the message as read once its detail has been opened
        long msgId = item.id;
        // Ids are compared as strings because that is how they are stored. The check means an
        // already read message causes no preference write and no redraw.
        if (!listActivity.readIds.contains(String.valueOf(msgId))) {
            listActivity.readIds.add(String.valueOf(msgId));
            // A new HashSet is written, so the stored preference set is separate from the live
            // readMessageIds collection.
            listActivity.readPrefs.edit().putStringSet("message_read_ids", new HashSet<String>(listActivity.readIds)).apply();
            // The redraw lets the list show the item in its read state.
            adapter.notifyDataSetChanged();
        }
    }
}
