/*
 * Form for sending a message with a name, a contact and content, open only while a session exists.
 * onCreate binds the views, styles them, and prefills the name with the session username and the
 * contact with the current user's email. When that email is empty, the profile is fetched on a
 * worker thread. submit requires all three trimmed fields to be non-empty and then sends them
 * through the shared client on a worker thread. Success shows a toast and closes the screen, a
 * ZalretoException shows the failure toast, and either way the busy flag and button are reset on
 * the UI thread.
 */
package com.zalreto.zalreto.ui;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.util.Session;
import com.zalreto.zalreto.util.ThemeManager;

public class MessageEditActivity extends Activity {

    private EditText etMsgName;
    public EditText etMsgContact;
    private EditText etMsgContent;
    public Button btnMsgSubmit;
    /**
     * True from the start of a submit until its posted reset runs; submit ignores taps while it is
     * set.
     */
    public volatile boolean busy;

    private void applyThemeColors() {
        ThemeManager.Theme theme = ThemeManager.getTheme();
        getWindow().getDecorView().setBackgroundColor(theme.primaryLight);

        ImageButton btnBack = findViewById(R.id.btnBack);
        if (btnBack != null) {
            btnBack.setColorFilter(theme.primary);
        }

        // Only styled when btnMsgSubmit is already bound.
        if (btnMsgSubmit != null) {
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
            bg.setColor(theme.primary);
            bg.setStroke(dp(1), theme.primaryBorder);
            bg.setCornerRadius(dp(6));
            btnMsgSubmit.setBackground(bg);
        }
    }

    /**
     * Rounds dp times screen density; at density 3.0, dp(1) gives a 3-pixel border.
     */
    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session the screen closes before setContentView, so no fields are bound and no
        // request is made.
        if (!Session.isLoggedIn()) {
            finish();
            return;
        }
        // The session token is copied into the shared client before profileGet or messageAdd can
        // run from this screen.
        ZalretoClient.getInstance().setToken(Session.getToken());
        setContentView(R.layout.activity_message_edit);

        etMsgName = findViewById(R.id.etMsgName);
        etMsgContact = findViewById(R.id.etMsgContact);
        etMsgContent = findViewById(R.id.etMsgContent);
        btnMsgSubmit = findViewById(R.id.btnMsgSubmit);
        // Called after btnMsgSubmit is assigned on the line above; called earlier, the submit
        // button would be left unstyled.
        applyThemeColors();
        etMsgName.setText(Session.getUsername());

        // 联系方式（联系邮箱）默认使用当前用户邮箱，用户可修改
        String presetEmail = ZalretoClient.getInstance().getCurrentUser().email;
        if (!TextUtils.isEmpty(presetEmail)) {
            etMsgContact.setText(presetEmail);
        } else {
            loadEmailAsync(); // currentUser 里没邮箱就去拉资料
        }

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnMsgCancel).setOnClickListener(v -> finish());
        btnMsgSubmit.setOnClickListener(v -> submit());
    }

    /**
     * Fills the contact field from the profile in the background; a ZalretoException is ignored
     * and the user can type an address instead.
     */
    private void loadEmailAsync() {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final Models.UserProfile profile =
                            ZalretoClient.getInstance().profileGet();
                    runOnUiThread(new Runnable() { @Override public void run() {
                        // A non-empty profile email replaces whatever the contact field holds when
                        // the post runs; an empty one leaves the field as it is.
                        if (!TextUtils.isEmpty(profile.email)) {
                            etMsgContact.setText(profile.email);
                        }
                    }});
                } catch (ZalretoException ignored) { /* 用户自己填也行 */ }
            }
        }).start();
    }

    private void submit() {
        if (busy) return;
        // All three fields are trimmed, so content of only spaces counts as empty and triggers the
        // toast instead of a request.
        final String name = etMsgName.getText().toString().trim();
        final String contact = etMsgContact.getText().toString().trim();
        final String content = etMsgContent.getText().toString().trim();
        // Checks run in field order, so only the first empty field is reported per tap.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, getString(R.string.message_contact_name) + "不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(contact)) {
            Toast.makeText(this, getString(R.string.message_contact) + "不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, getString(R.string.message_content) + "不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        busy = true;
        btnMsgSubmit.setEnabled(false);
        btnMsgSubmit.setText("提交中…");
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // The trimmed values are the ones sent, so the server never sees leading or
                    // trailing whitespace.
                    ZalretoClient.getInstance().messageAdd(name, contact, content);
                    runOnUiThread(new Runnable() { @Override public void run() {
                        Toast.makeText(MessageEditActivity.this, R.string.message_submit_success, Toast.LENGTH_SHORT).show();
                        finish();
                    }});
                } catch (ZalretoException e) {
                    runOnUiThread(new Runnable() { @Override public void run() {
                        Toast.makeText(MessageEditActivity.this,
                                getString(R.string.message_submit_failed, e.getMessage()), Toast.LENGTH_SHORT).show();
                    }});
                } finally {
                    // Runs after the success or failure post because posts run in order, and it
                    // still runs after finish() on success.
                    runOnUiThread(new Runnable() { @Override public void run() {
                        busy = false;
                        btnMsgSubmit.setEnabled(true);
                        btnMsgSubmit.setText(R.string.message_submit);
                    }});
                }
            }
        }).start();
    }
}
