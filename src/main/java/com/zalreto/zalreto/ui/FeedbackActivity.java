/*
 * Lets the user send feedback made of a contact and a content text, and lists the messages
 * returned by messageMyList below the form. onCreate binds the views, then starts loadProfile,
 * which fills in the profile email if the contact field is still empty, and loadHistory.
 * submitFeedback checks both fields and sends them on a new thread; on success it clears the
 * content and reloads the history. The busy flag and the disabled button block a second send until
 * the first has been handled. Like the adapter, they are only changed on the UI thread through
 * runOnUiThread.
 */
package com.zalreto.zalreto.ui;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.util.ThemeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户反馈页，支持提交反馈和查看我的反馈回复
 */
public class FeedbackActivity extends Activity {

    public EditText etContact;
    private EditText etContent;
    private Button btnSubmit;
    private ListView listHistory;
    private FeedbackAdapter adapter;
    /**
     * True from a valid submit until its result has been handled. It is set and cleared on the UI
     * thread, where submitFeedback also reads it.
     */
    private volatile boolean busy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // This runs before the fields below are bound, so the null checks in applyEdit and
        // applyButtonFilled skip them here. onResume, which follows onCreate, styles them.
        applyThemeColors();

        etContact = findViewById(R.id.etContact);
        etContent = findViewById(R.id.etContent);
        btnSubmit = findViewById(R.id.btnSubmit);
        listHistory = findViewById(R.id.listHistory);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { submitFeedback(); }
        });

        adapter = new FeedbackAdapter();
        listHistory.setAdapter(adapter);

        // Both loads start at once on separate threads and do not wait for each other.
        loadProfile();
        loadHistory();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplying the theme on every resume also styles the input fields and the button, which
        // the call in onCreate could not reach.
        applyThemeColors();
    }

    private void applyThemeColors() {
        ThemeManager.Theme theme = ThemeManager.getTheme();
        getWindow().getDecorView().setBackgroundColor(theme.primaryLight);
        ImageButton back = findViewById(R.id.btnBack);
        if (back != null) {
            back.setColorFilter(theme.primary);
        }
        applyEdit(etContact, theme);
        applyEdit(etContent, theme);
        applyButtonFilled(btnSubmit, theme);
    }

    /**
     * Input fields get a 24 dp rounded background filled with the light theme color and a 1 dp
     * border.
     */
    private void applyEdit(EditText editText, ThemeManager.Theme theme) {
        if (editText == null) return;
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(24));
        bg.setColor(theme.primaryLight);
        bg.setStroke(dp(1), theme.primaryBorder);
        editText.setBackground(bg);
    }

    /**
     * The submit button is filled with the primary color and gets white text.
     */
    private void applyButtonFilled(Button button, ThemeManager.Theme theme) {
        if (button == null) return;
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(24));
        bg.setColor(theme.primary);
        bg.setStroke(dp(1), theme.primaryBorder);
        button.setBackground(bg);
        button.setTextColor(0xFFFFFFFF);
    }

    /**
     * White card with 22 dp corners and a 1 dp themed border, set on each history row, reused rows
     * included.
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

    private void loadProfile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed profile request is ignored, and the field simply stays as it is.
                    final String email = ZalretoClient.getInstance().profileGet().email;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The email is written only if the field is still blank when the
                            // result arrives, so text typed in the meantime is kept.
                            if (TextUtils.isEmpty(etContact.getText().toString().trim()) && !TextUtils.isEmpty(email)) {
                                etContact.setText(email);
                            }
                        }
                    });
                } catch (ZalretoException ignored) {
                }
            }
        }).start();
    }

    private void submitFeedback() {
        // Ignores clicks while a send is running, on top of the disabled button.
        if (busy) return;
        final String contact = etContact.getText().toString().trim();
        final String content = etContent.getText().toString().trim();
        // Contact is checked before content, so when both are blank only the contact message
        // shows. Input of only spaces counts as blank after the trim.
        if (TextUtils.isEmpty(contact)) {
            Toast.makeText(this, R.string.feedback_contact_required, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, R.string.feedback_content_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before the thread starts, so a second click in the meantime returns at the check
        // above.
        busy = true;
        btnSubmit.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The first argument is a fixed title string; contact and content are the
                    // trimmed values read above.
                    ZalretoClient.getInstance().messageAdd("用户反馈", contact, content);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FeedbackActivity.this, R.string.feedback_submit_success, Toast.LENGTH_SHORT).show();
                            // Only the content is cleared; the contact stays filled in for the
                            // next message.
                            etContent.setText("");
                            loadHistory();
                        }
                    });
                } catch (ZalretoException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FeedbackActivity.this,
                                    getString(R.string.feedback_submit_failed, e.getMessage()),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    // Posted after the success or failure runnable, so the button comes back only
                    // once the outcome is queued on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            busy = false;
                            btnSubmit.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Replaces the history with the latest messageMyList result. On failure a toast shows and the
     * old rows stay.
     */
    private void loadHistory() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Models.MessageItem> list = ZalretoClient.getInstance().messageMyList();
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
                            Toast.makeText(FeedbackActivity.this,
                                    getString(R.string.feedback_load_failed, e.getMessage()),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Shows one placeholder row when there are no messages, instead of an empty view.
     */
    private final class FeedbackAdapter extends BaseAdapter {
        private final List<Models.MessageItem> items = new ArrayList<>();

        void setData(List<Models.MessageItem> list) {
            items.clear();
            if (list != null) items.addAll(list);
            notifyDataSetChanged();
        }

        /**
         * An empty list still reports one row so the placeholder is drawn: 0 messages give a count
         * of 1, and 3 messages give 3.
         */
        @Override public int getCount() { return items.isEmpty() ? 1 : items.size(); }
        /**
         * The placeholder has no item behind it, so getItem gives null and getItemId gives 0 for
         * it.
         */
        @Override public Object getItem(int position) { return items.isEmpty() ? null : items.get(position); }
        @Override public long getItemId(int position) { return items.isEmpty() ? 0L : items.get(position).id; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (items.isEmpty()) {
                // The placeholder is built new on each call instead of reusing convertView.
                TextView empty = new TextView(FeedbackActivity.this);
                empty.setText(R.string.feedback_empty);
                empty.setTextColor(getColor(R.color.gray));
                empty.setTextSize(14);
                empty.setPadding(0, dp(24), 0, 0);
                return empty;
            }
            // Every row, the placeholder included, is a TextView, so a recycled convertView can be
            // cast and is fully reset below.
            TextView view = (TextView) (convertView == null ? new TextView(FeedbackActivity.this) : convertView);
            Models.MessageItem item = items.get(position);
            String statusText;
            if ("已处理".equals(item.status)) {
                statusText = getString(R.string.feedback_status_processed);
            } else if ("处理中".equals(item.status)) {
                statusText = getString(R.string.admin_feedback_status_processing);
            } else {
                statusText = getString(R.string.feedback_status_pending);
            }
            // Resolved messages are drawn in gray, all others in black.
            boolean resolved = "已处理".equals(item.status);
            // Content C, time T, status label S and reply R give three lines: C, then "T · S",
            // then the reply prefix followed by R. Without a reply the third line is left out.
            StringBuilder sb = new StringBuilder(item.content);
            sb.append("\n")
                    .append(item.createdAt)
                    .append(" · ")
                    .append(statusText);
            if (!TextUtils.isEmpty(item.reply)) {
                sb.append("\n")
                        .append(getString(R.string.feedback_reply_prefix))
                        .append(item.reply);
            }
            view.setText(sb.toString());
            view.setTextSize(14);
            view.setTextColor(resolved ? getColor(R.color.gray) : getColor(R.color.black));
            view.setPadding(0, dp(10), 0, dp(10));
            // Multi-line mode makes the newline separators show as separate lines.
            view.setSingleLine(false);
            applyItemCard(view);
            return view;
        }
    }

    /**
     * Converts dp to pixels with rounding: at density 3.0, dp(24) gives 72 and dp(10) gives 30.
     */
    public int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
