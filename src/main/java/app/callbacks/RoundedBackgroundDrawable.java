/*
 * Background drawable that is a white rectangle with corners rounded by HomeActivity.dp(20).
 */
package app.callbacks;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.zalreto.zalreto.ui.HomeActivity;

/**
 * 白色圆角矩形背景
 * @see HomeActivity
 */
public final class RoundedBackgroundDrawable extends GradientDrawable {
    public RoundedBackgroundDrawable(HomeActivity activity) {
        setShape(GradientDrawable.RECTANGLE);
        setColor(Color.WHITE);
        setCornerRadius(activity.dp(20));
    }
}
