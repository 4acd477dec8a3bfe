/*
 * Registration screen: onCreate inflates the layout, looks up the four text fields, the error
 * label and the register button, adds show/hide toggles to both password fields, and hands clicks
 * to RegisterClickListener, with code 0 for the register button and 1 for the back button. The
 * static patterns and reserved-name list are public so other code can check input against them,
 * and showError reveals the error label with a message. Theme colours are applied in onCreate and
 * again on every onResume, and only the second pass reaches the inputs and the button.
 */
package com.zalreto.zalreto.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import graphics.DrawableFactory;

import com.zalreto.zalreto.R;

import java.util.regex.Pattern;

import app.callbacks.RegisterClickListener;

import app.theme.PasswordToggle;
import com.zalreto.zalreto.util.ThemeManager.Theme;
import com.zalreto.zalreto.util.ThemeManager;

public class RegisterActivity extends Activity {

    /**
     * Every entry is lowercase; how a typed name is compared with them is up to the code that
     * reads this array.
     */
    public static final String[] RESERVED_USERNAMES = {
            "administrator", "admin", "root", "system", "guest", "test", "anonymous",
            "superuser", "mylan", "管理员", "server", "master", "user", "users", "null", "default"
    };
    /**
     * Accepts 3 to 32 ASCII letters or digits and nothing else: "ab" and "bob_1" fail, "bob1"
     * passes.
     */
    public static final Pattern USERNAME_PATTERN = Pattern.compile("^[A-Za-z0-9]{3,32}$");
    public static final Pattern EMAIL_PATTERN = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    public EditText usernameInput;
    public EditText emailInput;
    public EditText passwordInput;
    public EditText confirmInput;
    public TextView errorText;
    public Button registerButton;
    /**
     * Volatile, so a write made on one thread is seen by reads on another.
     */
    public volatile boolean submitting;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Runs before the fields below are assigned, so on this first call every input and the
        // register button are still null and only the window background and back icon are tinted;
        // onResume, which follows onCreate, styles the rest.
        applyTheme();

        usernameInput = (EditText) findViewById(R.id.etUsername);
        emailInput = (EditText) findViewById(R.id.etEmail);
        passwordInput = (EditText) findViewById(R.id.etPassword);
        confirmInput = (EditText) findViewById(R.id.etConfirm);
        PasswordToggle.attach(passwordInput);
        PasswordToggle.attach(confirmInput);
        errorText = (TextView) findViewById(R.id.tvError);
        registerButton = (Button) findViewById(R.id.btnRegister);

        registerButton.setOnClickListener(new RegisterClickListener(this, 0));
        findViewById(R.id.btnBack).setOnClickListener(new RegisterClickListener(this, 1));
    }

    public final void showError(String msg) {
        errorText.setText(msg);
        errorText.setVisibility(View.VISIBLE);
    }

    public final void applyTheme() {
        Theme theme = ThemeManager.getTheme();
        getWindow().getDecorView().setBackgroundColor(theme.primaryLight);

        ImageButton backButton = (ImageButton) findViewById(R.id.btnBack);
        if (backButton != null) {
            backButton.setColorFilter(theme.primary);
        }
        applyInputStyle(usernameInput, theme);
        applyInputStyle(emailInput, theme);
        applyInputStyle(passwordInput, theme);
        applyInputStyle(confirmInput, theme);
        // Filled pill style: primary colour, a 1dp border stroke, 24dp corners and white text.
        if (registerButton != null) {
            GradientDrawable registerBg = DrawableFactory.createShape(GradientDrawable.RECTANGLE);
            registerBg.setCornerRadius(dp(24));
            registerBg.setColor(theme.primary);
            registerBg.setStroke(dp(1), theme.primaryBorder);
            registerButton.setBackground(registerBg);
            registerButton.setTextColor(Color.WHITE);
        }
    }

    /**
     * Gives a field a rounded outline in the theme's background and border colours; a null field,
     * as on the first call from onCreate, is skipped.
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
     * Converts density-independent pixels to device pixels, rounding to nearest: at density 2.75,
     * dp(24) is 66 and dp(1) is 3.
     */
    public final int dp(int value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reapplying here lets a theme chosen on another screen show when this one comes back to
        // the front.
        applyTheme();
    }
}
