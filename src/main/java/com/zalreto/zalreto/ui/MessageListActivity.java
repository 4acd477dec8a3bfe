/*
 * Lists messages fetched from the server and remembers which ones the user has opened on this
 * device. Read state is a set of message ids stored as strings in private SharedPreferences. It is
 * loaded in onCreate and written back by markRead whenever an id is added for the first time.
 * Tapping a row opens a detail dialog and, if that id was new, refreshes the list so its unread
 * marker disappears. The list is filled once per creation from a worker thread, with results
 * appended and the adapter notified on the UI thread; a ZalretoException only shows a toast.
 */
package com.zalreto.zalreto.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.util.Session;
import com.zalreto.zalreto.util.ThemeManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessageListActivity extends Activity {
    /**
     * Preference file name and key under which read ids persist; changing either starts every
     * message as unread again.
     */
    private static final String PREFS_READ = "zalreto_message_read";
    private static final String KEY_READ_IDS = "message_read_ids";

    public SharedPreferences readPrefs;
    /**
     * Replaced wholesale by loadReadIds; the adapter and markRead both read this set on the UI
     * thread.
     */
    public Set<String> readIds = new HashSet<>();

    /**
     * Re-applies window and back-icon colours each time the screen returns to the foreground, in
     * addition to the call in onCreate.
     */
    @Override protected void onResume() {
        super.onResume();
        applyThemeColors();
    }

    /**
     * Builds a fresh drawable for every row: a white fill with 22dp corners and a 1dp theme
     * border, reapplied on each getView so recycled rows match the current theme.
     */
    private void applyItemCard(View card) {
        if (card == null) return;
        ThemeManager.Theme theme = ThemeManager.getTheme();
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(22));
        bg.setColor(Color.WHITE);
        bg.setStroke(dp(1), theme.primaryBorder);
        card.setBackground(bg);
    }

    private void applyThemeColors() {
        ThemeManager.Theme theme = ThemeManager.getTheme();
        getWindow().getDecorView().setBackgroundColor(theme.primaryLight);

        ImageButton btnBack = findViewById(R.id.btnBack);
        if (btnBack != null) btnBack.setColorFilter(theme.primary);
    }

    public int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Session.isLoggedIn()) {
            finish();
            return;
        }
        ZalretoClient.getInstance().setToken(Session.getToken());
        setContentView(R.layout.activity_message_list);
        applyThemeColors();
        // Must be assigned before loadReadIds, which reads from it.
        readPrefs = getSharedPreferences(PREFS_READ, MODE_PRIVATE);
        loadReadIds();

        final ListView lvMessages = findViewById(R.id.lvMessages);
        TextView tvEmpty = findViewById(R.id.tvMsgEmpty);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        lvMessages.setEmptyView(tvEmpty);

        // One list shared by the adapter and the click listener, so a clicked position indexes the
        // same item the row shows; it is only changed on the UI thread.
        final List<Models.MessageItem> items = new ArrayList<>();
        final MessageAdapter adapter = new MessageAdapter(items);
        lvMessages.setAdapter(adapter);
        lvMessages.setOnItemClickListener((parent, view, position, id) -> {
            final Models.MessageItem item = items.get(position);
            showDetail(item);
            // The list is redrawn only when markRead actually added the id, so reopening a read
            // message causes no refresh.
            if (markRead(item.id)) adapter.notifyDataSetChanged();
        });

        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final List<Models.MessageItem> result = ZalretoClient.getInstance().messageList();
                    runOnUiThread(new Runnable() { @Override public void run() {
                        // Results are appended to a list that starts empty on each creation, so
                        // one load fills it without duplicates.
                        items.addAll(result);
                        adapter.notifyDataSetChanged();
                    }});
                } catch (final ZalretoException e) {
                    runOnUiThread(new Runnable() { @Override public void run() {
                        Toast.makeText(MessageListActivity.this,
                                getString(R.string.message_load_failed, e.getMessage()), Toast.LENGTH_SHORT).show();
                    }});
                }
            }
        }).start();
    }

    private void loadReadIds() {
        Set<String> stored = readPrefs.getStringSet(KEY_READ_IDS, null);
        // Copies the stored set, because SharedPreferences does not allow changing the instance
        // getStringSet returns; a missing key gives an empty set.
        readIds = stored == null ? new HashSet<>() : new HashSet<>(stored);
    }

    private boolean isRead(long id) {
        // Ids are kept as decimal strings, so message 42 is stored and looked up as "42".
        return readIds.contains(String.valueOf(id));
    }

    /**
     * Returns false with no write when the id is already read; otherwise adds it and persists,
     * returning true so the caller knows to refresh.
     */
    private boolean markRead(long id) {
        if (isRead(id)) return false;
        readIds.add(String.valueOf(id));
        // Stores a copy of the set, and apply() writes it to disk without blocking the UI thread.
        readPrefs.edit().putStringSet(KEY_READ_IDS, new HashSet<>(readIds)).apply();
        return true;
    }

    /**
     * Fills each detail line through a format string, using placeholders for empty fields: "匿名"
     * for the user, "--" for the time, and "-" for the contact name, contact and content.
     */
    private void showDetail(Models.MessageItem item) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_message_detail);
        ((TextView) dialog.findViewById(R.id.tvDetailUsername)).setText(
                getString(R.string.message_detail_username, TextUtils.isEmpty(item.username) ? "匿名" : item.username));
        ((TextView) dialog.findViewById(R.id.tvDetailTime)).setText(
                getString(R.string.message_detail_time, TextUtils.isEmpty(item.createdAt) ? "--" : item.createdAt));
        ((TextView) dialog.findViewById(R.id.tvDetailContactName)).setText(
                getString(R.string.message_detail_contact_name,
                        TextUtils.isEmpty(item.contactName) ? "-" : item.contactName));
        ((TextView) dialog.findViewById(R.id.tvDetailContact)).setText(
                getString(R.string.message_detail_contact, TextUtils.isEmpty(item.contact) ? "-" : item.contact));
        ((TextView) dialog.findViewById(R.id.tvDetailContent)).setText(
                getString(R.string.message_detail_content) + (TextUtils.isEmpty(item.content) ? "-" : item.content));

        Button btnDetailClose = dialog.findViewById(R.id.btnDetailClose);
        if (btnDetailClose != null) {
            ThemeManager.Theme theme = ThemeManager.getTheme();
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setColor(theme.primary);
            bg.setStroke(dp(1), theme.primaryBorder);
            bg.setCornerRadius(dp(6));
            btnDetailClose.setBackground(bg);
        }

        dialog.findViewById(R.id.btnDetailClose).setOnClickListener(v -> dialog.dismiss());
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window lets the layout's own background show, and the width is 86% of
            // the screen, truncated: 1080 px gives 928.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(window.getAttributes());
            lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.86f);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
        dialog.show();
    }

    private final class MessageAdapter extends BaseAdapter {
        private final List<Models.MessageItem> items;

        MessageAdapter(List<Models.MessageItem> items) { this.items = items; }
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int position) { return items.get(position); }
        /**
         * Row ids are message ids, so the id the ListView passes on a click is the message's own
         * id.
         */
        @Override public long getItemId(int position) { return items.get(position).id; }

        /**
         * Reuses convertView when given, and sets every field and the background on each call, so
         * a recycled row never keeps another message's values.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_message, parent, false);
            }
            Models.MessageItem item = items.get(position);
            TextView tvUsername = convertView.findViewById(R.id.tvMsgUsername);
            TextView tvTime = convertView.findViewById(R.id.tvMsgTime);
            TextView tvSummary = convertView.findViewById(R.id.tvMsgSummary);
            View viewUnread = convertView.findViewById(R.id.viewUnread);
            tvUsername.setText(TextUtils.isEmpty(item.username) ? "匿名" : item.username);
            tvTime.setText(TextUtils.isEmpty(item.createdAt) ? "--" : item.createdAt);
            tvSummary.setText(summaryOf(item));
            // The unread marker shows whenever the id is not in readIds, and is tinted with the
            // theme's primary colour only while visible.
            viewUnread.setVisibility(isRead(item.id) ? View.GONE : View.VISIBLE);
            if (viewUnread.getVisibility() == View.VISIBLE) {
                viewUnread.setBackgroundColor(ThemeManager.getTheme().primary);
            }
            applyItemCard(convertView);
            return convertView;
        }

        /**
         * Uses the contact name, falling back to the contact when the name is blank, and flattens
         * newlines in the trimmed content. With a null name, contact " bob@x " and content
         * "hi\nthere", this gives "bob@x · hi there"; with both parts empty it gives "(无内容)".
         */
        private String summaryOf(Models.MessageItem item) {
            String contactName = item.contactName == null ? "" : item.contactName.trim();
            if (contactName.isEmpty() && item.contact != null) contactName = item.contact.trim();
            String content = item.content == null ? "" : item.content.trim().replace('\n', ' ');
            if (contactName.isEmpty()) return content.isEmpty() ? "(无内容)" : content;
            if (content.isEmpty()) return contactName;
            return contactName + " · " + content;
        }
    }
}
