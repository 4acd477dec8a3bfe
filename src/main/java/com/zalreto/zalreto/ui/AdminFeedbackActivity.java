/*
 * Shows the feedback messages returned by ZalretoClient.messageList() in a list, and lets the user
 * set one message's status and reply through a dialog. onCreate closes the page at once when there
 * is no logged-in session. Otherwise it gives the session token to the client, builds the list and
 * starts the first load. Tapping a row opens showProcessDialog, whose save button passes the
 * chosen status and the trimmed reply to updateStatus; a successful save reloads the whole list
 * through loadFeedbacks. Network calls run on new threads, and their results are posted back with
 * runOnUiThread, so the adapter and busyIds are only touched on the UI thread.
 */
package com.zalreto.zalreto.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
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

/**
 * 管理员用户反馈处理页
 */
public class AdminFeedbackActivity extends Activity {

    /**
     * Holds the rows shown by the list. It is created in onCreate before the first load starts, so
     * the load's UI-thread callback finds it set.
     */
    private FeedbackAdapter adapter;
    /**
     * Guards updateStatus: ids of the feedbacks whose save is in flight, so each is saved once at
     * a time. Ids are added on the UI thread and removed there through runOnUiThread.
     */
    private final Set<Long> busyIds = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session the page closes before any layout is set or any request is made.
        if (!Session.isLoggedIn()) {
            finish();
            return;
        }
        // The token is set before loadFeedbacks runs below, so the first list request already
        // carries it.
        ZalretoClient.getInstance().setToken(Session.getToken());
        setContentView(R.layout.activity_admin_feedback);
        applyThemeColors();

        ListView lv = findViewById(R.id.lvFeedbacks);
        TextView tvEmpty = findViewById(R.id.tvEmpty);
        // The list shows tvEmpty whenever the adapter's count is zero: until the first load
        // returns, and whenever a load returns no rows.
        lv.setEmptyView(tvEmpty);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        adapter = new FeedbackAdapter();
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter's copy of the last loaded list, so the dialog edits
                // the item as it was when that list was loaded.
                Models.MessageItem item = adapter.getItem(position);
                if (item != null) showProcessDialog(item);
            }
        });

        loadFeedbacks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The theme is read again on every resume, so a theme changed on another page shows when
        // this one returns.
        applyThemeColors();
    }

    private void applyThemeColors() {
        ThemeManager.Theme theme = ThemeManager.getTheme();
        getWindow().getDecorView().setBackgroundColor(theme.primaryLight);
        ImageButton back = findViewById(R.id.btnBack);
        if (back != null) {
            back.setColorFilter(theme.primary);
        }
    }

    /**
     * Gives a row a new rounded card background: white fill, 22 dp corners and a 1 dp border in
     * the current theme's border color.
     */
    private void applyItemCard(View view) {
        if (view == null) return;
        ThemeManager.Theme theme = ThemeManager.getTheme();
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(22));
        bg.setColor(0xFFFFFFFF);
        bg.setStroke(dp(1), theme.primaryBorder);
        view.setBackground(bg);
    }

    /**
     * Converts dp to pixels with rounding: at density 2.0, dp(22) gives 44; at density 1.5, dp(1)
     * gives Math.round(1.5) = 2.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Opens a dialog prefilled from item. Nothing is sent unless save is pressed; the negative
     * button only dismisses the dialog.
     */
    private void showProcessDialog(final Models.MessageItem item) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_admin_feedback, null);
        final RadioGroup rgStatus = dialogView.findViewById(R.id.rgStatus);
        final EditText etReply = dialogView.findViewById(R.id.etReply);

        // 设置当前状态
        if ("已处理".equals(item.status)) {
            rgStatus.check(R.id.rbDone);
        } else if ("处理中".equals(item.status)) {
            rgStatus.check(R.id.rbProcessing);
        } else {
            // Any other status, null included, preselects the pending button.
            rgStatus.check(R.id.rbPending);
        }
        // A null reply becomes empty text, and the cursor goes to its end, so typing appends to
        // the old reply.
        etReply.setText(item.reply == null ? "" : item.reply);
        etReply.setSelection(etReply.getText().length());

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.admin_feedback_action_title) + "：" + item.username)
                .setView(dialogView)
                .setPositiveButton(R.string.admin_feedback_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String status;
                        // The checked button maps back to one of the three status strings the list
                        // rows test. With no button checked the id is -1, and the last branch
                        // sends the pending status.
                        int checked = rgStatus.getCheckedRadioButtonId();
                        if (checked == R.id.rbDone) {
                            status = "已处理";
                        } else if (checked == R.id.rbProcessing) {
                            status = "处理中";
                        } else {
                            status = "待处理";
                        }
                        // The reply is trimmed, so a reply of only spaces is sent as an empty
                        // string.
                        String reply = etReply.getText().toString().trim();
                        updateStatus(item.id, status, reply);
                    }
                })
                .setNegativeButton(R.string.account_manage_delete_cancel, null)
                .show();
    }

    private void updateStatus(final long id, final String status, final String reply) {
        // While a save of the same feedback is in flight, a repeated save of it is dropped; saves of
        // other feedbacks still go through.
        if (!busyIds.add(id)) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A blocking network call, which is why it runs on its own thread.
                    ZalretoClient.getInstance().messageUpdateStatus(id, status, reply);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AdminFeedbackActivity.this, R.string.admin_feedback_saved, Toast.LENGTH_SHORT).show();
                            // On success the whole list is fetched again instead of patching one
                            // row, so the row shows what messageList then returns.
                            loadFeedbacks();
                        }
                    });
                } catch (ZalretoException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the rows stay as they were, and the dialog has already
                            // closed, so the edit has to be entered again.
                            Toast.makeText(AdminFeedbackActivity.this,
                                    getString(R.string.admin_feedback_update_failed, e.getMessage()),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    // The id is cleared on the UI thread after the toast is posted, so the guard
                    // stays up until all result handling has been queued.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            busyIds.remove(id);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Fetches the list off the UI thread and swaps it into the adapter. Loads are not serialized,
     * so when two overlap, the adapter keeps whichever result is posted last.
     */
    private void loadFeedbacks() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Models.MessageItem> list = ZalretoClient.getInstance().messageList();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setData(list);
                        }
                    });
                } catch (ZalretoException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A failed load only shows a toast; the rows already on screen stay.
                            Toast.makeText(AdminFeedbackActivity.this,
                                    getString(R.string.admin_feedback_load_failed, e.getMessage()),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Backs the ListView with its own list, which is changed only through setData on the UI
     * thread.
     */
    private final class FeedbackAdapter extends BaseAdapter {
        private final List<Models.MessageItem> items = new ArrayList<>();

        /**
         * Replaces all rows with the elements of list. A null list leaves it empty, which makes
         * the ListView show tvEmpty.
         */
        void setData(List<Models.MessageItem> list) {
            items.clear();
            if (list != null) items.addAll(list);
            notifyDataSetChanged();
        }

        @Override public int getCount() { return items.size(); }
        @Override public Models.MessageItem getItem(int position) { return items.get(position); }
        /**
         * The row id is the message's own id, not its position.
         */
        @Override public long getItemId(int position) { return items.get(position).id; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every field below is set on each call; otherwise a reused row
            // would keep the previous message's values.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_admin_feedback, parent, false);
            }
            Models.MessageItem item = items.get(position);
            TextView tvUsername = convertView.findViewById(R.id.tvFbUsername);
            TextView tvStatus = convertView.findViewById(R.id.tvFbStatus);
            TextView tvContact = convertView.findViewById(R.id.tvFbContact);
            TextView tvContent = convertView.findViewById(R.id.tvFbContent);
            TextView tvReply = convertView.findViewById(R.id.tvFbReply);
            TextView tvTime = convertView.findViewById(R.id.tvFbTime);

            tvUsername.setText(TextUtils.isEmpty(item.username) ? "-" : item.username);

            // Status sets both the label and the color. The two known statuses each get their own;
            // anything else, null included, shows as pending in red.
            if ("已处理".equals(item.status)) {
                tvStatus.setText(getString(R.string.feedback_status_processed));
                tvStatus.setTextColor(getColor(R.color.gray));
            } else if ("处理中".equals(item.status)) {
                tvStatus.setText(getString(R.string.admin_feedback_status_processing));
                tvStatus.setTextColor(0xFFE6A23C);
            } else {
                tvStatus.setText(getString(R.string.feedback_status_pending));
                tvStatus.setTextColor(getColor(R.color.red));
            }

            // Joins the contact name and contact with a dot: name N and contact C give "N · C",
            // only C gives "C", and neither gives "-".
            StringBuilder contactLine = new StringBuilder();
            if (!TextUtils.isEmpty(item.contactName)) contactLine.append(item.contactName);
            if (!TextUtils.isEmpty(item.contact)) {
                if (contactLine.length() > 0) contactLine.append(" · ");
                contactLine.append(item.contact);
            }
            tvContact.setText(contactLine.length() > 0 ? contactLine.toString() : "-");

            tvContent.setText(TextUtils.isEmpty(item.content) ? "-" : item.content);
            // Both branches set the visibility, so a recycled row that showed a reply hides it
            // when the new message has none.
            if (!TextUtils.isEmpty(item.reply)) {
                tvReply.setText(getString(R.string.feedback_reply_prefix) + item.reply);
                tvReply.setVisibility(View.VISIBLE);
            } else {
                tvReply.setVisibility(View.GONE);
            }
            tvTime.setText(TextUtils.isEmpty(item.createdAt) ? "" : item.createdAt);

            // The reply color and the card are set even when the reply is hidden, so each row
            // follows the theme in use when it is bound.
            tvReply.setTextColor(ThemeManager.getPrimary());
            applyItemCard(convertView);
            return convertView;
        }
    }
}
