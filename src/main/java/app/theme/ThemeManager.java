/*
 * Loads theme definitions from the themes.json asset once, on first use, into static fields, and
 * reports which theme is active. Every reader goes through ensureLoaded, which uses double-checked
 * locking on lock and sets initialized or failed once, so a failed load is not retried and callers
 * keep the built-in defaults. loadThemes fills the preference names, nav colors, legacy key
 * migrations, theme list and per-theme decoration strings. resolveThemeKey maps a stored or legacy
 * key onto a usable key, and currentTheme looks that key up in themes. darken and lighten are
 * standalone color helpers.
 */
package app.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

import com.zalreto.zalreto.ZalretoApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ThemeManager {
    public static final Object lock = new Object();
    /**
     * Both flags are volatile so the unlocked fast-path check in ensureLoaded sees writes made
     * inside the lock.
     */
    public static volatile boolean initialized;
    public static volatile boolean failed;

    public static String prefsName = "zalreto_theme";

    public static String prefsKey = "theme_key";

    public static String defaultThemeKey = "mylan";

    public static int navBg = 0xE6FFFFFF;
    public static int navTextInactive = 0xFF999999;
    /**
     * Stays empty until loadThemes succeeds, in which case currentTheme falls back to
     * defaultTheme.
     */
    public static ThemeColors[] themes = new ThemeColors[0];

    public static Map<String, SessionData> decorations = Collections.emptyMap();

    /**
     * Maps old stored theme keys to current ones and is consulted by resolveThemeKey before the
     * theme list.
     */
    public static Map<String, String> legacyKeyMap = Collections.emptyMap();

    public static void ensureLoaded() {
        if (initialized || failed) return;
        synchronized (lock) {
            // Checked again under the lock because another thread may have finished loading while
            // this one waited.
            if (initialized || failed) return;
            Context ctx = ZalretoApp.appContext;
            // With no application context neither flag is set, so a later call tries the load
            // again.
            if (ctx != null) {
                try {
                    loadThemes(ctx);
                    initialized = true;
                } catch (Exception e) {
                    // If loadThemes throws part way, fields it already assigned, such as prefsName
                    // or legacyKeyMap, keep their new values.
                    failed = true;
                    Log.w("ThemeManager", "读取主题契约 themes.json 失败，降级为内置默认主题", e);
                }
            }
        }
    }

    public static ThemeColors currentTheme() {
        String selected = currentThemeKey();
        ensureLoaded();
        String resolvedKey = resolveThemeKey(selected);
        for (ThemeColors c : themes) {
            if (c.key.equals(resolvedKey)) {
                return c;
            }
        }
        // When no theme matches, for example because defaultThemeKey names no listed theme, the
        // first parsed theme is used, or the built-in default if the list is empty.
        return themes.length > 0 ? themes[0] : defaultTheme();
    }

    public static String currentThemeKey() {
        ensureLoaded();
        // The preference file and key can come from themes.json, so ensureLoaded must run first
        // for the right store to be read.
        SharedPreferences prefs = ZalretoApp.appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String saved = prefs.getString(prefsKey, defaultThemeKey);
        return resolveThemeKey(saved);
    }

    /**
     * Built-in fallback theme; decoration ids are 0 without a context, and the plant drawable also
     * fills the third slot.
     */
    public static ThemeColors defaultTheme() {
        Context ctx = ZalretoApp.appContext;
        return new ThemeColors(
            "mylan",
            "Mylanbj原色",
            0xFF5B9CF5,
            0xFF4A86D9,
            0xFFE8F1FD,
            0xFFBBD5F9,
            ctx == null ? 0 : getDrawableId(ctx, "decor_animal_zalreto"),
            ctx == null ? 0 : getDrawableId(ctx, "decor_plant_zalreto"),
            ctx == null ? 0 : getDrawableId(ctx, "decor_plant_zalreto"),
            false
        );
    }

    public static void loadThemes(Context ctx) throws IOException, JSONException {
        String content;
        try (InputStream in = ctx.getAssets().open("themes.json")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            // Loops until read signals end of stream with -1.
            while ((read = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, read);
            }
            content = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
        JSONObject root = new JSONObject(content);
        JSONObject android = root.optJSONObject("android");
        if (android == null) {
            throw new IllegalStateException("themes.json 缺少 android 段");
        }

        // Missing entries keep the current values, except defaultThemeKey, which resets to mylan
        // on every load.
        prefsName = android.optString("prefsName", prefsName);
        prefsKey = android.optString("prefsKey", prefsKey);
        defaultThemeKey = android.optString("defaultThemeKey", "mylan");

        JSONObject navDefaults = android.optJSONObject("navDefaults");
        if (navDefaults != null) {
            navBg = parseColorOrDefault(navDefaults.optString("navBg", null), navBg);
            navTextInactive = parseColorOrDefault(navDefaults.optString("navTextInactive", null), navTextInactive);
        }

        Map<String, String> legacy = new LinkedHashMap<>();
        JSONObject legacyObj = android.optJSONObject("legacyKeyMap");
        if (legacyObj != null) {
            Iterator<String> oldKeys = legacyObj.keys();
            while (oldKeys.hasNext()) {
                String oldKey = oldKeys.next();
                legacy.put(oldKey, legacyObj.optString(oldKey, null));
            }
        }
        legacyKeyMap = legacy;

        JSONArray arr = android.optJSONArray("themes");
        if (arr == null || arr.length() == 0) {
            throw new IllegalStateException("themes.json android.themes 为空");
        }
        // Built in a local array and published only after every entry parses, so a malformed entry
        // leaves the previous themes in place.
        ThemeColors[] out = new ThemeColors[arr.length()];
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            JSONObject decor = o.optJSONObject("decor");
            // getString throws JSONException when key is absent, which aborts the whole load.
            String key = o.getString("key");
            String name = o.optString("name", o.getString("key"));
            int primary = parseColorOrDefault(o.optString("primary", null), 0xFF5B9CF5);
            int primaryPressed = parseColorOrDefault(o.optString("primaryPressed", null), 0xFF4A86D9);
            int primaryLight = parseColorOrDefault(o.optString("primaryLight", null), 0xFFE8F1FD);
            int primaryBorder = parseColorOrDefault(o.optString("primaryBorder", null), 0xFFBBD5F9);
            // These colors are only parsed (warning on invalid values); the results are not kept.
            parseColorOrDefault(o.optString("accent", null), 0xFF5B9CF5);
            parseColorOrDefault(o.optString("navFill", null), 0xFFB5D2FB);
            parseColorOrDefault(o.optString("navFillEnd", null), 0xFF5B9CF5);
            parseColorOrDefault(o.optString("navStroke", null), 0);
            parseColorOrDefault(o.optString("navTextActive", null), 0xFF1E6FD6);
            parseColorOrDefault(o.optString("navTextInactive", null), 0xFF9DB7D9);
            // A missing decor object or an unknown drawable name yields resource id 0.
            out[i] = new ThemeColors(
                key,
                name,
                primary,
                primaryPressed,
                primaryLight,
                primaryBorder,
                decor == null ? 0 : getDrawableId(ctx, decor.optString("animal", null)),
                decor == null ? 0 : getDrawableId(ctx, decor.optString("plant", null)),
                decor == null ? 0 : getDrawableId(ctx, decor.optString("orange", null)),
                decor != null && decor.optBoolean("realistic", false)
            );
        }
        themes = out;

        Map<String, SessionData> decos = new LinkedHashMap<>();
        // Non-object entries are skipped, and missing strings default to empty.
        JSONObject decoObj = android.optJSONObject("decorations");
        if (decoObj != null) {
            Iterator<String> themeKeys = decoObj.keys();
            while (themeKeys.hasNext()) {
                String themeKey = themeKeys.next();
                JSONObject deco = decoObj.optJSONObject(themeKey);
                if (deco == null) continue;
                decos.put(themeKey, new SessionData(
                    deco.optString("tabNote", ""),
                    deco.optString("tabTodo", ""),
                    deco.optString("tabMe", ""),
                    deco.optString("decoLeft", ""),
                    deco.optString("decoMid", ""),
                    deco.optString("mascot", "")
                ));
            }
        }
        decorations = decos;
    }

    public static String resolveThemeKey(String key) {
        ensureLoaded();
        if (key == null) {
            return defaultThemeKey;
        }
        // A migration wins even when the key is also a current theme key, and its target is
        // returned without checking that it exists in themes.
        String migrated = legacyKeyMap.get(key);
        if (migrated != null) {
            return migrated;
        }
        for (ThemeColors c : themes) {
            if (c.key.equals(key)) {
                return key;
            }
        }
        // Unknown keys, like null, fall back to defaultThemeKey.
        return defaultThemeKey;
    }

    public static int parseColorOrDefault(String value, int fallback) {
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        try {
            // Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB; anything else is
            // logged and replaced by fallback.
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            Log.w("ThemeManager", "非法颜色值：" + value + "，回退默认色");
            return fallback;
        }
    }

    public static int getDrawableId(Context ctx, String name) {
        if (name == null || name.isEmpty()) {
            return 0;
        }
        // getIdentifier returns 0 when no drawable with this name exists in the app package.
        return ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
    }

    /**
     * Scales each RGB channel toward 0 by ratio and keeps alpha; channels stay in range only for
     * ratio between 0 and 1. Example: 0xFF5B9CF5 with 0.1 gives 91*0.9=81.9 to 82, 156*0.9=140.4
     * to 140, 245*0.9=220.5 to 221, so 0xFF528CDD.
     */
    public static int darken(int color, float ratio) {
        float k = 1f - ratio;
        int r = Math.round(((color >> 16) & 0xFF) * k);
        int g = Math.round(((color >> 8) & 0xFF) * k);
        int b = Math.round((color & 0xFF) * k);
        return (color & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /**
     * Moves each channel toward 255 by ratio and keeps alpha; for example a red of 91 with ratio
     * 0.5 becomes 91+164*0.5=173.
     */
    public static int lighten(int color, float ratio) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        r = Math.round(r + (255 - r) * ratio);
        g = Math.round(g + (255 - g) * ratio);
        b = Math.round(b + (255 - b) * ratio);
        return (color & 0xFF000000) | (r << 16) | (g << 8) | b;
    }
}
