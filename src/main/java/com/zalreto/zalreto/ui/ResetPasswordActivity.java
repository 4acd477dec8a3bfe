/*
 * Password-reset screen with fields for email, verification code, new password and confirmation.
 * Clicks go to ResetPasswordClickListener with code 0 for the get-code button, 1 for reset and 2
 * for back. When a session exists, onCreate pre-fills the email from the client's current user. If
 * no email is at hand, it falls back to ResetPasswordEmailTask on a background thread named
 * fill-bound-email. The sending, resetting and countdown fields and countdownTick are public and
 * not touched here, and onDestroy clears everything queued on mainHandler.
 */
package com.zalreto.zalreto.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import graphics.DrawableFactory;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;

import java.util.regex.Pattern;

import app.crash.DispatchRunnable;

import app.callbacks.ResetPasswordClickListener;
import app.callbacks.ResetPasswordEmailTask;

import app.theme.PasswordToggle;
import app.theme.SessionManager;
import com.zalreto.zalreto.util.ThemeManager.Theme;
import com.zalreto.zalreto.util.ThemeManager;

public class ResetPasswordActivity extends Activity {

    public static final Pattern EMAIL_PATTERN = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    public EditText emailInput;
    public EditText codeInput;
    public EditText newPasswordInput;
    public EditText confirmInput;
    public TextView errorText;
    public Button getCodeButton;
    public Button resetButton;

    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread, whichever thread
     * posts it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Volatile, so a change made on one thread is visible to reads on another.
     */
    public volatile boolean sending;
    public volatile boolean resetting;
    public int countdown;

    public final DispatchRunnable countdownTick = new DispatchRunnable(15, this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        // The fields are still null at this point, so this first call only tints the background
        // and back icon; onResume completes the styling.
        applyTheme();

        emailInput = (EditText) findViewById(R.id.etEmail);
        codeInput = (EditText) findViewById(R.id.etCode);
        newPasswordInput = (EditText) findViewById(R.id.etNewPassword);
        confirmInput = (EditText) findViewById(R.id.etConfirm);
        PasswordToggle.attach(newPasswordInput);
        PasswordToggle.attach(confirmInput);
        errorText = (TextView) findViewById(R.id.tvError);
        getCodeButton = (Button) findViewById(R.id.btnGetCode);
        resetButton = (Button) findViewById(R.id.btnReset);

        getCodeButton.setOnClickListener(new ResetPasswordClickListener(this, 0));
        resetButton.setOnClickListener(new ResetPasswordClickListener(this, 1));
        findViewById(R.id.btnBack).setOnClickListener(new ResetPasswordClickListener(this, 2));

        // 页面打开时，若已登录则自动填充绑定邮箱
        if (SessionManager.isLoggedIn()) {
            ZalretoClient client = ZalretoClient.getInstance();
            // The token is set on the shared client before asking for the current user, so the
            // lookup belongs to this session.
            client.setToken(SessionManager.getSessionString("token"));
            Models.UserProfile profile = client.getCurrentUser();
            String email = (profile != null && profile.email != null) ? profile.email.trim() : "";
            if (!email.isEmpty()) {
                emailInput.setText(email);
            } else {
                // The task runs off the UI thread and is handed this activity to fill the field
                // with.
                new Thread(new ResetPasswordEmailTask(this), "fill-bound-email").start();
            }
        }
    }

    public final void showError(String msg) {
        errorText.setText(msg);
        errorText.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Passing null drops every runnable and message still queued on mainHandler, so nothing
        // posted through it runs after the activity is destroyed.
        mainHandler.removeCallbacksAndMessages(null);
    }

    public final void applyTheme() {
        Theme theme = ThemeManager.getTheme();
        getWindow().getDecorView().setBackgroundColor(theme.primaryLight);

        ImageButton backButton = (ImageButton) findViewById(R.id.btnBack);
        if (backButton != null) {
            backButton.setColorFilter(theme.primary);
        }
        applyInputStyle(emailInput, theme);
        applyInputStyle(codeInput, theme);
        applyInputStyle(newPasswordInput, theme);
        applyInputStyle(confirmInput, theme);
        if (resetButton != null) {
            GradientDrawable resetBg = DrawableFactory.createShape(GradientDrawable.RECTANGLE);
            resetBg.setCornerRadius(dp(24));
            resetBg.setColor(theme.primary);
            resetBg.setStroke(dp(1), theme.primaryBorder);
            resetButton.setBackground(resetBg);
            resetButton.setTextColor(Color.WHITE);
        }
        // Outlined style, the reverse of the reset button: white fill, primary stroke and primary
        // text.
        if (getCodeButton != null) {
            GradientDrawable codeBg = DrawableFactory.createShape(GradientDrawable.RECTANGLE);
            codeBg.setCornerRadius(dp(24));
            codeBg.setColor(Color.WHITE);
            codeBg.setStroke(dp(1), theme.primary);
            getCodeButton.setBackground(codeBg);
            getCodeButton.setTextColor(theme.primary);
        }
    }

    /**
     * Null inputs are skipped, which is what happens to all four on the first applyTheme call from
     * onCreate.
     */
    public final void applyInputStyle(EditText input, Theme theme) {
        if (input == null) {
            return;
        }
        GradientDrawable background = DrawableFactory.createShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(dp(24));
        background.setColor(theme.primaryLight);
        background.setStroke(dp(1), theme.primaryBorder);
        input.setBackground(background);
    }

    /**
     * Rounds density times value: at density 3, dp(24) is 72.
     */
    public final int dp(int value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    @Override
    public final void onResume() {
        super.onResume();
        applyTheme();
    }
}
