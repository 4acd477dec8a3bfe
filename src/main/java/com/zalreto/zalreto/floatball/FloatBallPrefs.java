/*
 * Keeps the floating ball's switch and position in SharedPreferences "zalreto_float_ball": key
 * "enabled" (also read by MiscUtil.isFloatBallEnabled at start) and "ball_x"/"ball_y".
 */
package com.zalreto.zalreto.floatball;

import android.content.Context;
import android.content.SharedPreferences;

public final class FloatBallPrefs {

    private static final String PREFS_NAME = "zalreto_float_ball";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_X = "ball_x";
    private static final String KEY_Y = "ball_y";

    private FloatBallPrefs() {}

    /**
     * Each call goes through the application context and looks the file up again, so any Context
     * the caller holds reads and writes the same preferences.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context context) {
        // An unset switch reads as off.
        return prefs(context).getBoolean(KEY_ENABLED, false);
    }

    public static void setEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    /** 已保存的 {x, y}，未保存过时为 null。 */
    public static int[] loadPosition(Context context) {
        SharedPreferences sp = prefs(context);
        // Both keys must exist, so a position that was never saved returns null rather than a
        // made-up {0, 0}.
        if (!sp.contains(KEY_X) || !sp.contains(KEY_Y)) return null;
        return new int[]{sp.getInt(KEY_X, 0), sp.getInt(KEY_Y, 0)};
    }

    public static void savePosition(Context context, int x, int y) {
        // Both coordinates go into one edit, so they are stored together; apply returns before the
        // disk write finishes.
        prefs(context).edit().putInt(KEY_X, x).putInt(KEY_Y, y).apply();
    }
}
