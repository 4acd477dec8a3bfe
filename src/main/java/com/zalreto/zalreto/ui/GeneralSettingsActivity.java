/*
 * Profile settings form for the logged-in user; without a session it opens MainActivity and closes
 * itself. Back, save, reset password and delete account all use SettingsActionListener with codes
 * 0 to 3. Admins have the delete-account row hidden, so code 3 is registered only for non-admins.
 * The save button is disabled before ProfileLoadTask starts on a background thread.
 */
package com.zalreto.zalreto.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.ZalretoClient;

import app.callbacks.ProfileLoadTask;
import app.callbacks.SettingsActionListener;

import app.theme.SessionManager;
import com.zalreto.zalreto.util.ThemeManager.Theme;
import com.zalreto.zalreto.util.ThemeManager;

public class GeneralSettingsActivity extends Activity {
    public static final int DEFAULT_REQUEST = 0;

    public EditText nicknameInput;
    public EditText emailInput;
    public EditText phoneInput;
    public Button saveButton;
    /**
     * Volatile for cross-thread visibility. Nothing in this class reads or writes it.
     */
    public volatile boolean saving = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!SessionManager.isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        ZalretoClient.getInstance().setToken(SessionManager.getSessionString("token"));
        setContentView(R.layout.activity_general_settings);
        // saveButton is not yet assigned on this first call, so its background is applied only
        // when onResume calls applyTheme again. The reset-password icon is found by id and is
        // styled now.
        applyTheme();

        nicknameInput = findViewById(R.id.etNickname);
        emailInput = findViewById(R.id.etEmail);
        phoneInput = findViewById(R.id.etPhone);
        saveButton = findViewById(R.id.btnSave);

        findViewById(R.id.btnBack).setOnClickListener(new SettingsActionListener(this, DEFAULT_REQUEST));
        saveButton.setOnClickListener(new SettingsActionListener(this, 1));
        findViewById(R.id.tvResetPassword).setOnClickListener(new SettingsActionListener(this, 2));
        if (SessionManager.isAdmin()) {
            findViewById(R.id.rowDeleteAccount).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tvDeleteAccount).setOnClickListener(new SettingsActionListener(this, 3));
        }

        // Disabled before the profile loader thread starts. Nothing in this class enables it
        // again.
        saveButton.setEnabled(false);
        new Thread(new ProfileLoadTask(this)).start();
    }

    @Override
    public final void onResume() {
        super.onResume();
        applyTheme();
    }

    public final void applyTheme() {
        Theme th = ThemeManager.getTheme();
        getWindow().getDecorView().setBackgroundColor(th.primaryLight);

        ImageButton back = findViewById(R.id.btnBack);
        if (back != null) back.setColorFilter(th.primary);

        if (saveButton != null) {
            GradientDrawable saveBg = new GradientDrawable();
            saveBg.setShape(GradientDrawable.RECTANGLE);
            saveBg.setColor(th.primary);
            // 1dp stroke and 6dp radius are computed inline and rounded; for example, at density
            // 2.0 they become 2px and 12px.
            saveBg.setStroke(Math.round(1 * getResources().getDisplayMetrics().density), th.primaryBorder);
            saveBg.setCornerRadius(Math.round(6 * getResources().getDisplayMetrics().density));
            saveButton.setBackground(saveBg);
        }

        ImageView resetPasswordIcon = findViewById(R.id.ivResetPassword);
        if (resetPasswordIcon != null) resetPasswordIcon.setColorFilter(th.primary);
    }
}
