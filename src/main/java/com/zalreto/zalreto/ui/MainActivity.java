/*
 * Shows the login screen unless a stored session exists; in that case it copies the saved token
 * into the shared client and forwards to the home screen. The login itself runs on a worker
 * thread: the client call, saving the session and clearing the avatar cache all happen off the UI
 * thread. Each outcome, and then the button reset, is posted back with runOnUiThread. The busy
 * flag is set on the UI thread before the thread starts and cleared in the posted reset, so a
 * second tap cannot start a parallel login. A username extra prefills the field both at creation
 * and through onNewIntent.
 */
package com.zalreto.zalreto.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.util.AvatarCache;
import com.zalreto.zalreto.util.Session;
import com.zalreto.zalreto.util.ThemeManager;

/**
 * 登录页。已登录则直接进 HomeActivity。
 *
 * 自动登录出错时退回登录界面。登录网络请求放在后台线程。
 */
public class MainActivity extends Activity {

    private EditText etUsername;
    private EditText etPassword;
    private TextView tvError;
    private Button btnLogin;
    /**
     * Set from the moment doLogin starts a request until the posted reset in its finally block
     * runs; doLogin returns at once while it is set.
     */
    private volatile boolean busy;

    /**
     * Any Throwable is logged and swallowed, so a theming failure leaves the login screen usable
     * instead of ending onCreate.
     */
    private void applyThemeColors() {
        try {
            ThemeManager.Theme theme = ThemeManager.getTheme();
            getWindow().getDecorView().setBackgroundColor(theme.primaryLight);

            // This local shadows the field, which is only assigned later in onCreate, so the
            // method looks the view up itself.
            Button btnLogin = findViewById(R.id.btnLogin);
            if (btnLogin != null) {
                android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
                bg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
                bg.setColor(theme.primary);
                bg.setStroke(dp(1), theme.primaryBorder);
                bg.setCornerRadius(dp(6));
                btnLogin.setBackground(bg);
            }
        } catch (Throwable t) {
            Log.e("MainActivity", "applyThemeColors error", t);
        }
    }

    /**
     * Converts density-independent pixels to pixels with rounding; at density 2.75, dp(6) is 16.5,
     * which rounds to 17.
     */
    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 已登录：设置 token 并直接进首页
        try {
            // The early return skips setContentView, so none of the view fields are bound on this
            // path.
            if (Session.isLoggedIn()) {
                ZalretoClient.getInstance().setToken(Session.getToken());
                startActivity(new Intent(MainActivity.this, HomeActivity.class));
                finish();
                return;
            }
        } catch (Throwable t) {
            // 出错则忽略并走登录页
            Log.e("MainActivity", "auto-login failed, fallback to login page", t);
        }
        // Reached when no session exists or the session check threw; the layout must be set before
        // applyThemeColors and the findViewById calls.
        setContentView(R.layout.activity_main);
        applyThemeColors();

        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        tvError = findViewById(R.id.tvError);
        btnLogin = findViewById(R.id.btnLogin);
        Button btnRegister = findViewById(R.id.btnRegister);
        Button btnForgot = findViewById(R.id.btnForgot);

        btnLogin.setOnClickListener(v -> doLogin());
        btnRegister.setOnClickListener(v -> startActivity(new Intent(MainActivity.this, RegisterActivity.class)));
        btnForgot.setOnClickListener(v -> startActivity(new Intent(MainActivity.this, ResetPasswordActivity.class)));
        ((TextView) findViewById(R.id.tvLoginVersion)).setText("版本号 2.2.87");

        // 跳转过来时可能带了预填的用户名
        String prefillUsername = getIntent().getStringExtra("username");
        // A missing or empty extra leaves the field untouched.
        if (!TextUtils.isEmpty(prefillUsername)) {
            etUsername.setText(prefillUsername);
        }
    }

    /** Registration returns here with CLEAR_TOP|SINGLE_TOP, which delivers its extra to this screen. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reads the intent passed in here; getIntent() would still return the one that created the
        // activity.
        String prefillUsername = intent.getStringExtra("username");
        if (!TextUtils.isEmpty(prefillUsername)) {
            etUsername.setText(prefillUsername);
        }
    }

    private void doLogin() {
        if (busy) return;
        // The username is trimmed but the password is not, so spaces inside or around the password
        // are sent as typed.
        final String username = etUsername.getText().toString().trim();
        final String password = etPassword.getText().toString();
        // Hides any previous error before validating, so a stale message never sits beside a new
        // attempt.
        tvError.setVisibility(View.GONE);
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            showError("请输入用户名和密码");
            return;
        }
        // Set on the UI thread before the thread starts, so a tap that arrives during the request
        // hits the early return above.
        busy = true;
        btnLogin.setEnabled(false);
        btnLogin.setText("登录中…");

        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // After login the client's current user supplies the stored name; if its
                    // username is empty, the trimmed typed one is saved instead, so " alice " is
                    // stored as "alice".
                    final String token = ZalretoClient.getInstance().login(username, password);
                    String nickname = ZalretoClient.getInstance().getCurrentUser().nickname;
                    String loginUsername = ZalretoClient.getInstance().getCurrentUser().username;
                    Session.saveLogin(token,
                            TextUtils.isEmpty(loginUsername) ? username : loginUsername,
                            nickname);
                    // 登录后清空头像缓存
                    AvatarCache.clear();
                    // Navigation runs on the UI thread; if it throws, the screen stays open and
                    // shows the reason.
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            try {
                                startActivity(new Intent(MainActivity.this, HomeActivity.class));
                                finish();
                            } catch (Throwable t) {
                                Log.e("MainActivity", "enter home error", t);
                                showError("登录成功但进入主界面失败："
                                        + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()));
                            }
                        }
                    });
                } catch (final ZalretoException e) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() { showError(e.getMessage()); }
                    });
                } catch (final Throwable t) {
                    Log.e("MainActivity", "login unexpected error", t);
                    // With no message, the class name is shown instead, so a bare
                    // NullPointerException appears as "登录失败：NullPointerException".
                    final String msg = t.getMessage();
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            showError("登录失败：" + (TextUtils.isEmpty(msg)
                                    ? t.getClass().getSimpleName() : msg));
                        }
                    });
                } finally {
                    // Posted after the outcome's own post, so it runs after it because the UI
                    // thread handles posts in order. It also runs after a successful finish(),
                    // which is why it is wrapped in try/catch.
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            try {
                                busy = false;
                                btnLogin.setEnabled(true);
                                btnLogin.setText(getString(R.string.login_button));
                            } catch (Throwable t) {
                                Log.e("MainActivity", "reset login ui error", t);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Touches views, so every call from the worker thread is wrapped in runOnUiThread.
     */
    private void showError(String msg) {
        tvError.setText(msg);
        tvError.setVisibility(View.VISIBLE);
    }
}
