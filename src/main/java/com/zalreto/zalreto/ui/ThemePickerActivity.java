/*
 * Theme chooser that builds one row per available theme in code and adds the rows to the themeList
 * container. Each row holds a round colour swatch, the theme label, and a check mark shown only
 * for the current theme. The row's tag keeps an ItemViewHolder with the theme, swatch and check
 * view, and its click goes to ThemeOptionClickListener with that theme. The back button finishes
 * through FinishActivityClickListener. Only the window background and back icon follow the active
 * theme, reapplied on each resume, while the rows keep the colours they were built with.
 */
package com.zalreto.zalreto.ui;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import graphics.DrawableFactory;

import com.zalreto.zalreto.R;

import app.callbacks.FinishActivityClickListener;
import app.callbacks.ItemViewHolder;
import app.callbacks.ThemeOptionClickListener;

import com.zalreto.zalreto.util.ThemeManager.Theme;
import com.zalreto.zalreto.util.ThemeManager;

public class ThemePickerActivity extends Activity {
    public static final int DEFAULT_MODE;

    static {
        DEFAULT_MODE = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_picker);
        applyTheme();

        findViewById(R.id.btnBack).setOnClickListener(new FinishActivityClickListener(this, 3));

        LinearLayout container = findViewById(R.id.themeList);
        // A row is checked only when its key equals this value, so a null key checks no row.
        String currentKey = ThemeManager.getThemeKey();
        Theme[] themes = ThemeManager.THEMES;
        // An empty list still yields one row, for ThemeManager.THEMES[0]; otherwise the rows
        // are built from a copy of the shared array.
        if (themes.length == 0) {
            themes = new Theme[]{ThemeManager.THEMES[0]};
        } else {
            themes = themes.clone();
        }

        for (Theme theme : themes) {
            boolean isSelected = theme.key.equals(currentKey);

            LinearLayout item = new LinearLayout(this);
            item.setOrientation(LinearLayout.HORIZONTAL);
            item.setGravity(Gravity.CENTER_VERTICAL);
            // Each row is full width and 56dp tall, with 12dp of space below it.
            LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(56));
            itemLp.bottomMargin = dp(12);
            item.setLayoutParams(itemLp);

            View swatch = new View(this);
            item.addView(swatch, new LinearLayout.LayoutParams(dp(36), dp(36)));

            TextView nameText = new TextView(this);
            nameText.setText(theme.name);
            nameText.setTextSize(15);
            nameText.setTextColor(getColor(R.color.black));
            // Width 0 with weight 1 lets the label take all the width left after the 36dp swatch
            // and the check mark.
            LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            nameLp.leftMargin = dp(16);
            item.addView(nameText, nameLp);

            TextView checkText = new TextView(this);
            checkText.setText(isSelected ? "\u2713" : "");
            checkText.setTextSize(18);
            checkText.setTextColor(theme.primary);
            item.addView(checkText, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // The tag keeps the theme, swatch and check view together on the row for any code that
            // reads it.
            item.setTag(new ItemViewHolder(theme, swatch, checkText));
            styleThemeItem(swatch, theme, isSelected);
            item.setOnClickListener(new ThemeOptionClickListener(this, theme, 1));
            container.addView(item);
        }
    }

    /**
     * The swatch is drawn as an oval in the theme's primary colour.
     * The selected theme gets a 3dp ring in its accent colour and the others a 1dp light-gray
     * ring, for example 9px against 3px at density 3.
     */
    public final void styleThemeItem(View swatch, Theme theme, boolean isSelected) {
        GradientDrawable bg = DrawableFactory.createShape(GradientDrawable.OVAL);
        bg.setColor(theme.primary);
        if (isSelected) {
            bg.setStroke(dp(3), theme.accent);
        } else {
            bg.setStroke(dp(1), getColor(R.color.gray_light));
        }
        swatch.setBackground(bg);
    }

    /**
     * Rounds density times value, so dp(56) at density 2.5 is 140.
     */
    public final int dp(int value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    public final void applyTheme() {
        Theme theme = ThemeManager.getTheme();
        getWindow().getDecorView().setBackgroundColor(theme.primaryLight);

        ImageButton backButton = findViewById(R.id.btnBack);
        if (backButton != null) {
            backButton.setColorFilter(theme.primary);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        applyTheme();
    }
}
