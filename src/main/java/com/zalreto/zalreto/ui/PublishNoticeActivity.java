/*
 * Lets a logged-in user write a notice title and body, pick either all users or one account as its
 * target, and send it through the shared client. onCreate checks the session, passes the token to
 * the client, binds views and starts a background load of accounts. That load fills users on the
 * UI thread. showTargetPicker reads users and writes selectedUser, and publish reads selectedUser
 * when it sends. Network work runs on plain threads, each result returns through runOnUiThread,
 * and busy blocks a second publish while one is in flight.
 */
package com.zalreto.zalreto.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.util.Session;
import com.zalreto.zalreto.util.ThemeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 发布公告页面。
 *
 * 入参：
 *   - 需已登录，否则跳回 MainActivity
 *
 * 出参/行为：
 *   - 输入标题、内容，选择目标用户（全部用户或单个用户），调用 noticePublish() 发布
 *   - 发布成功后 toast 提示并 finish() 返回
 */
public class PublishNoticeActivity extends Activity {
    private EditText etTitle;
    private EditText etContent;
    public TextView tvTarget;
    private Button btnPublish;

    /**
     * Set on the UI thread before the send thread starts and cleared on the UI thread after it
     * ends, so taps on publish while a request runs are ignored.
     */
    private volatile boolean busy;
    /**
     * Accounts offered by the target picker. It stays empty until the background load succeeds, so
     * until then the picker lists only the all-users entry. It is replaced whole on the UI thread,
     * never edited in place.
     */
    public List<Models.AccountItem> users = new java.util.ArrayList<>();
    /** 当前选中的目标用户；null 表示“全部用户” */
    public Models.AccountItem selectedUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session the page opens MainActivity and closes itself; the return keeps the
        // rest of setup, including the account load, from running.
        if (!Session.isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        ZalretoClient.getInstance().setToken(Session.getToken());
        setContentView(R.layout.activity_publish_notice);
        // Runs before the fields below are bound, so the null checks in the styling helpers skip
        // them here; onResume, which follows onCreate, styles them once they are set.
        applyThemeColors();

        etTitle = findViewById(R.id.etTitle);
        etContent = findViewById(R.id.etContent);
        tvTarget = findViewById(R.id.tvTarget);
        btnPublish = findViewById(R.id.btnPublish);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTargetPicker();
            }
        });

        btnPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publish();
            }
        });

        loadUsers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applied on each return to the page so a theme chosen elsewhere shows up.
        applyThemeColors();
    }

    private void applyThemeColors() {
        ThemeManager.Theme th = ThemeManager.getTheme();
        getWindow().getDecorView().setBackgroundColor(th.primaryLight);
        ImageButton back = findViewById(R.id.btnBack);
        if (back != null) back.setColorFilter(th.primary);
        TextView title = findViewById(R.id.tvTitle);
        if (title != null) title.setTextColor(th.primary);
        applyEdit(etTitle, th);
        applyEdit(etContent, th);
        applyItemCard(findViewById(R.id.llTarget));
        applyButtonOutline(btnPublish, th);
    }

    private void applyEdit(EditText editText, ThemeManager.Theme th) {
        if (editText == null) return;
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(24));
        bg.setColor(th.primaryLight);
        bg.setStroke(dp(1), th.primaryBorder);
        editText.setBackground(bg);
    }

    private void applyButtonOutline(Button button, ThemeManager.Theme th) {
        if (button == null) return;
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(24));
        bg.setColor(Color.WHITE);
        bg.setStroke(dp(1), th.primary);
        button.setBackground(bg);
        button.setTextColor(th.primary);
    }

    private void applyItemCard(View root) {
        if (root == null) return;
        ThemeManager.Theme th = ThemeManager.getTheme();
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(22));
        bg.setColor(Color.WHITE);
        bg.setStroke(dp(1), th.primaryBorder);
        root.setBackground(bg);
    }

    /**
     * Converts dp to pixels with rounding: at density 2.75, dp(24) is 66 and dp(1) is 2.75, which
     * rounds to 3.
     */
    private int dp(int dp) {
        return Math.round(getResources().getDisplayMetrics().density * dp);
    }

    private void loadUsers() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Models.AccountItem> list = ZalretoClient.getInstance().accountList();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null list from the client becomes an empty list, so the picker's
                            // loop never sees null.
                            users = (list != null ? list : new java.util.ArrayList<Models.AccountItem>());
                        }
                    });
                } catch (ZalretoException e) {
                    // On failure users keeps its previous value, so the picker still opens,
                    // possibly with only the all-users choice.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PublishNoticeActivity.this,
                                    getString(R.string.publish_notice_load_users_failed, e.getMessage()), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    private void showTargetPicker() {
        // names and items are parallel lists. Index 0 is the all-users label paired with null, and
        // each account follows at the same index in both, so the dialog's index picks both label
        // and target.
        final List<String> names = new java.util.ArrayList<>();
        final List<Models.AccountItem> items = new java.util.ArrayList<>();
        names.add(getString(R.string.publish_notice_target_all));
        items.add(null); // null 代表全部用户
        for (Models.AccountItem user : users) {
            // An empty nickname shows the username alone; otherwise the nickname is followed by
            // the username in full-width parentheses.
            String name = TextUtils.isEmpty(user.nickname) ? user.username : (user.nickname + "（" + user.username + "）");
            names.add(name);
            items.add(user);
        }
        // Preselects the current choice by matching ids, falling back to index 0. With accounts of
        // id 7 and 9 and the one with id 9 selected, items is [null, 7, 9] and checked becomes 2.
        int checked = 0;
        if (selectedUser != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) != null && items.get(i).id == selectedUser.id) {
                    checked = i;
                    break;
                }
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.publish_notice_target)
                .setSingleChoiceItems(names.toArray(new String[0]), checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing a row stores its target, copies its label to tvTarget and
                        // closes the dialog; the negative button leaves the earlier choice as it
                        // was.
                        selectedUser = items.get(which);
                        tvTarget.setText(names.get(which));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.account_manage_delete_cancel, null)
                .show();
    }

    private void publish() {
        // Inputs are trimmed, so text of only spaces counts as empty and is rejected with a toast
        // before any request.
        if (busy) return;
        final String title = etTitle.getText().toString().trim();
        final String content = etContent.getText().toString().trim();
        if (title.isEmpty()) {
            Toast.makeText(this, R.string.publish_notice_title_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (content.isEmpty()) {
            Toast.makeText(this, R.string.publish_notice_content_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // 0 is sent as the target when no single account is chosen.
        final long targetId = selectedUser == null ? 0 : selectedUser.id;
        busy = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // On success the page shows a toast and closes; on failure it stays open with
                    // the inputs kept and shows the error message.
                    ZalretoClient.getInstance().noticePublish(title, content, targetId);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PublishNoticeActivity.this, R.string.publish_notice_success, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } catch (ZalretoException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PublishNoticeActivity.this,
                                    getString(R.string.publish_notice_publish_failed, e.getMessage()), Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    // busy is cleared on the UI thread in both outcomes, queued after the success
                    // or failure task.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            busy = false;
                        }
                    });
                }
            }
        }).start();
    }
}
