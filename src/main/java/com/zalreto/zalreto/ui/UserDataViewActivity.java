package com.zalreto.zalreto.ui;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.util.Session;
import com.zalreto.zalreto.util.ThemeManager;

import java.util.List;

public class UserDataViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session the screen finishes before any layout or network work, and the return
        // stops the rest of onCreate from running on a finishing activity.
        if (!Session.isLoggedIn()) {
            finish();
            return;
        }
        // The token has to be set before loadData runs, because the account request goes through
        // this same shared client instance.
        ZalretoClient.getInstance().setToken(Session.getToken());
        setContentView(R.layout.activity_user_data_view);
        // Runs after setContentView because applyThemeColors looks up views that exist only once
        // the layout is inflated.
        applyThemeColors();

        // Is null if the intent carries no such extra; it is passed to the request as is and used
        // as the fallback heading.
        String username = getIntent().getStringExtra("username");

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        TextView tvUser = findViewById(R.id.tvUdvUser);
        TextView tvInfo = findViewById(R.id.tvUdvInfo);
        TextView tvNotesTitle = findViewById(R.id.tvUdvNotesTitle);
        TextView tvTodosTitle = findViewById(R.id.tvUdvTodosTitle);
        LinearLayout llNotes = findViewById(R.id.llUdvNotes);
        LinearLayout llTodos = findViewById(R.id.llUdvTodos);

        loadData(username, tvUser, tvInfo, tvNotesTitle, tvTodosTitle, llNotes, llTodos);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyThemeColors();
    }

    /**
     * Each lookup is null-checked, so a view missing from the layout is skipped rather than
     * failing. It is called from both onCreate and onResume.
     */
    private void applyThemeColors() {
        ThemeManager.Theme theme = ThemeManager.getTheme();
        getWindow().getDecorView().setBackgroundColor(theme.primaryLight);
        ImageButton btnBack = findViewById(R.id.btnBack);
        if (btnBack != null) {
            btnBack.setColorFilter(theme.primary);
        }
        TextView tvUser = findViewById(R.id.tvUdvUser);
        if (tvUser != null) {
            tvUser.setTextColor(theme.primary);
        }
        TextView tvNotesTitle = findViewById(R.id.tvUdvNotesTitle);
        if (tvNotesTitle != null) {
            tvNotesTitle.setTextColor(theme.primary);
        }
        TextView tvTodosTitle = findViewById(R.id.tvUdvTodosTitle);
        if (tvTodosTitle != null) {
            tvTodosTitle.setTextColor(theme.primary);
        }
        applyItemCard(findViewById(R.id.llUdvUser));
    }

    /**
     * Builds a new white rounded rectangle with a 1 dp border in the theme's border color; a null
     * view is ignored.
     */
    private void applyItemCard(View view) {
        if (view == null) {
            return;
        }
        ThemeManager.Theme theme = ThemeManager.getTheme();
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        // Radius and stroke are given in dp and converted to pixels, e.g. 22 dp at density 2.0
        // becomes 44 px.
        gd.setCornerRadius(dp(22));
        gd.setColor(0xFFFFFFFF);
        gd.setStroke(dp(1), theme.primaryBorder);
        view.setBackground(gd);
    }

    private void loadData(String username, TextView tvUser, TextView tvInfo,
                          TextView tvNotesTitle, TextView tvTodosTitle,
                          LinearLayout llNotes, LinearLayout llTodos) {
        // The request runs off the main thread, and every view change is posted back through
        // runOnUiThread because views may only be touched on the UI thread.
        new Thread(() -> {
            try {
                Models.SyncData data = ZalretoClient.getInstance().accountViewData(username);
                runOnUiThread(() -> {
                    Models.UserProfile user = data.user;
                    // The heading prefers the nickname, then the account username, then the
                    // username from the intent. With an empty nickname and username "amy", it
                    // shows "amy".
                    String displayName = TextUtils.isEmpty(user.nickname)
                            ? user.username
                            : user.nickname;
                    tvUser.setText(TextUtils.isEmpty(displayName) ? username : displayName);

                    // Each present field goes on its own line, and a newline is added only when
                    // the builder already has text, so no leading or blank lines appear. If no
                    // field is set, the info text is "-".
                    StringBuilder info = new StringBuilder();
                    if (!TextUtils.isEmpty(user.username)) {
                        info.append("用户名：").append(user.username);
                    }
                    if (!TextUtils.isEmpty(user.email)) {
                        if (info.length() > 0) {
                            info.append("\n");
                        }
                        info.append("邮箱：").append(user.email);
                    }
                    if (!TextUtils.isEmpty(user.phone)) {
                        if (info.length() > 0) {
                            info.append("\n");
                        }
                        info.append("手机号：").append(user.phone);
                    }
                    if (!TextUtils.isEmpty(user.registeredAt)) {
                        if (info.length() > 0) {
                            info.append("\n");
                        }
                        info.append("注册时间：").append(user.registeredAt);
                    }
                    tvInfo.setText(info.length() > 0 ? info.toString() : "-");

                    // The list size is formatted into the title string resource.
                    tvNotesTitle.setText(getString(R.string.user_data_view_notes_title,
                            data.notes.size()));
                    renderNotes(llNotes, data.notes);

                    tvTodosTitle.setText(getString(R.string.user_data_view_todos_title,
                            data.todos.size()));
                    renderTodos(llTodos, data.todos);
                });
            } catch (ZalretoException e) {
                // On a client error the heading falls back to the requested username and both
                // counts show zero. The error message is added as a red line under the notes list.
                runOnUiThread(() -> {
                    tvUser.setText(username);
                    tvInfo.setText("");
                    tvNotesTitle.setText(getString(R.string.user_data_view_notes_title, 0));
                    tvTodosTitle.setText(getString(R.string.user_data_view_todos_title, 0));
                    TextView err = new TextView(this);
                    err.setText(getString(R.string.user_data_view_load_failed, e.getMessage()));
                    err.setTextColor(getColor(R.color.red));
                    err.setTextSize(14);
                    llNotes.addView(err);
                });
            }
        }).start();
    }

    /**
     * Clears the container first so repeated calls do not stack rows; a null or empty list shows
     * one placeholder line.
     */
    private void renderNotes(LinearLayout list, List<Models.NoteItem> notes) {
        list.removeAllViews();
        if (notes == null || notes.isEmpty()) {
            list.addView(makeEmptyLine(getString(R.string.user_data_view_empty)));
            return;
        }
        for (Models.NoteItem note : notes) {
            TextView title = new TextView(this);
            // A note without a title gets a placeholder title.
            String titleText = TextUtils.isEmpty(note.title)
                    ? "（无标题）"
                    : note.title;
            title.setText(titleText);
            title.setTextColor(getColor(R.color.black));
            title.setTextSize(14);
            title.setPadding(0, dp(6), 0, 0);
            list.addView(title);

            StringBuilder body = new StringBuilder();
            // Content is trimmed and cut to its first 80 characters plus an ellipsis, so a
            // 100-character note shows 80 characters followed by "…".
            String content = note.content == null ? "" : note.content.trim();
            if (!content.isEmpty()) {
                if (content.length() > 80) {
                    content = content.substring(0, 80) + "…";
                }
                body.append(content);
            }
            if (!TextUtils.isEmpty(note.updatedAt)) {
                if (body.length() > 0) {
                    body.append("\n");
                }
                body.append("更新于 ").append(note.updatedAt);
            }
            // The grey body line is added only when there is content or an update time; a note
            // with neither shows just its title.
            if (body.length() > 0) {
                TextView bodyTv = new TextView(this);
                bodyTv.setText(body.toString());
                bodyTv.setTextColor(getColor(R.color.gray));
                bodyTv.setTextSize(12);
                bodyTv.setPadding(0, dp(2), 0, 0);
                list.addView(bodyTv);
            }
        }
    }

    private void renderTodos(LinearLayout list, List<Models.TodoItem> todos) {
        list.removeAllViews();
        if (todos == null || todos.isEmpty()) {
            list.addView(makeEmptyLine(getString(R.string.user_data_view_empty)));
            return;
        }
        for (Models.TodoItem todo : todos) {
            StringBuilder body = new StringBuilder();
            // Done items get a check mark and grey text, open ones a circle and black text. The
            // completion time is shown only for done items.
            body.append(todo.done ? "✔ " : "○ ");
            body.append(TextUtils.isEmpty(todo.text) ? "（无内容）" : todo.text);
            if (todo.done && !TextUtils.isEmpty(todo.completedAt)) {
                body.append("（已完成 ").append(todo.completedAt).append("）");
            }
            // Progress, reminder and update time each start a new line inside the same TextView.
            if (!TextUtils.isEmpty(todo.progress)) {
                body.append("\n进展：").append(todo.progress);
            }
            if (!TextUtils.isEmpty(todo.remindAt)) {
                body.append("\n提醒：").append(todo.remindAt);
            }
            if (!TextUtils.isEmpty(todo.updatedAt)) {
                body.append("\n更新于 ").append(todo.updatedAt);
            }
            TextView line = new TextView(this);
            line.setText(body.toString());
            line.setTextColor(getColor(todo.done ? R.color.gray : R.color.black));
            line.setTextSize(14);
            line.setPadding(0, dp(6), 0, 0);
            list.addView(line);
        }
    }

    /**
     * Grey placeholder row shared by both list renderers.
     */
    private TextView makeEmptyLine(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(getColor(R.color.gray));
        tv.setTextSize(14);
        tv.setPadding(0, dp(6), 0, 0);
        return tv;
    }

    /**
     * Converts dp to pixels using the screen density and rounds to the nearest int.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
