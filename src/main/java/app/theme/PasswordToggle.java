/*
 * Gives a password EditText an end-side eye icon that reflects the visible flag, tinted with the
 * hint color. attach builds the toggle, draws the icon once, and installs a FloatTouchListener
 * created with 2 and the toggle, which handles later touches.
 */
package app.theme;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.EditText;

import app.events.FloatTouchListener;
import com.zalreto.zalreto.R;

/**
 * 为密码输入框右侧添加显示/隐藏密码的眼睛图标。
 */
public final class PasswordToggle {

    public final EditText editText;
    public final Typeface typeface;
    public final int iconSize;
    public final int iconPadding;
    /**
     * Starts false, so attach first draws ic_eye_closed.
     */
    public boolean visible;

    public PasswordToggle(EditText editText) {
        this.editText = editText;
        float density = editText.getResources().getDisplayMetrics().density;
        // At density 3, iconSize is 60 px and iconPadding is 30 px.
        this.iconSize  = Math.round( 20f * density);
        this.iconPadding = Math.round(10f * density);
        this.typeface  = editText.getTypeface();

        // 给右侧留出放眼睛图标的空间，避免文字紧贴边缘。
        int extraRight = Math.round(14f * density);
        // A larger existing right padding is kept. At density 2 the minimum is 28 px.
        int right = Math.max(editText.getPaddingRight(), extraRight);
        editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(), right,
                editText.getPaddingBottom());
        editText.setCompoundDrawablePadding(Math.round(8f * density));
    }

    /** 把一个输入框接管为带「显示/隐藏密码」眼睛图标 */
    public static void attach(EditText editText) {
        if (editText == null) return;
        PasswordToggle toggle = new PasswordToggle(editText);
        toggle.updateIcon();
        editText.setOnTouchListener(new FloatTouchListener(2, toggle));
    }

    public final void updateIcon() {
        int res = visible ? R.drawable.ic_eye_open : R.drawable.ic_eye_closed;
        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, res, 0);
        // 眼睛图标用提示文字颜色着色，确保浅色/暗黑主题都清晰可见。
        Drawable[] drawables = editText.getCompoundDrawablesRelative();
        // Index 2 of the relative drawables is the end slot, where the icon was just set. The tint
        // is applied again on each update because the icon is replaced every time.
        if (drawables != null && drawables.length > 2 && drawables[2] != null) {
            drawables[2].setTint(editText.getCurrentHintTextColor());
        }
    }
}
