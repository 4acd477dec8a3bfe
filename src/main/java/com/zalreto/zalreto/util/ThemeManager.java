/*
 * Holds a fixed table of color themes, keeps the user's chosen theme key in private
 * SharedPreferences, and resolves that key to a Theme record and an optional emoji Decor. Every
 * getter reads the stored key through getThemeKey, which passes it through normalizeKey so that
 * old color-family keys resolve to current themes. getThemeByKey then scans THEMES, and an
 * unmatched key falls back to the first entry. lighten, darken and onPrimary are pure helpers on
 * packed ARGB ints and do not touch the stored state.
 */
package com.zalreto.zalreto.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalreto.zalreto.ZalretoApp;
import com.zalreto.zalreto.R;

import java.util.HashMap;

/**
 * Global theme color manager.
 * 16 themes.
 */
public final class ThemeManager {

    /**
     * Preference file name and entry name under which setThemeKey stores the chosen key; changing
     * either makes a previously saved choice unreadable, so the default theme comes back.
     */
    private static final String PREFS = "zalreto_theme";
    private static final String KEY_THEME = "theme_key";

    // ===== Theme keys =====
    public static final String KEY_ZALRETO = "mylan";        // Zalreto 原色 —— 默认主题
    /**
     * These string values, not the constant names, are what setThemeKey saves. Changing one leaves
     * an already stored value unmatched, so getThemeByKey falls back to THEMES[0] and getDecor
     * returns null for it.
     */
    public static final String KEY_RED     = "red_fox";      // 赤狐枫晚
    public static final String KEY_ORANGE  = "golden_sun";   // 金葵灵栗
    public static final String KEY_YELLOW  = "lemon";        // 雏蜜晴光
    public static final String KEY_GREEN   = "frog";         // 青荷蛙鸣
    public static final String KEY_CYAN    = "turtle";       // 青海灵龟
    public static final String KEY_BLUE    = "bluebird";     // 蓝雀花楹
    public static final String KEY_PURPLE  = "cat";          // 薰衣灵猫
    public static final String KEY_DARK    = "crow";         // 墨鸦幽菓
    public static final String KEY_WHITE   = "rabbit";       // 铃兰雪兔
    public static final String KEY_SAKURA  = "sakura";       // 樱花季节
    public static final String KEY_CAMP    = "camp";         // 森林露营
    public static final String KEY_OCEAN   = "ocean";        // 海洋清凉
    public static final String KEY_MINT    = "mint";         // 薄荷清新
    public static final String KEY_CARAMEL = "caramel";      // 焦糖复古
    public static final String KEY_NIGHT   = "night";        // 夜空星月

    // 旧的颜色族 key，映射到对应的新主题
    private static final String[] LEGACY_KEYS = {"blue", "tomato", "snow", "pink", "gold"};
    /**
     * Parallel to LEGACY_KEYS by index, so both arrays must keep the same length and order. For
     * example, "tomato" at index 1 maps to KEY_RED at index 1.
     */
    private static final String[] LEGACY_MAP  = {KEY_BLUE, KEY_RED, KEY_WHITE, KEY_SAKURA, KEY_CARAMEL};

    /**
     * 导航栏颜色。
     * NAV_BG 为导航栏背景色，NAV_TEXT_INACTIVE 为未选中导航文字灰色（全主题通用）。
     */
    public static final int NAV_BG            = 0xE6FFFFFF;   // white-ish
    /**
     * Packed ARGB ints. The top byte of NAV_BG is 0xE6 (230 of 255), so the background is slightly
     * translucent.
     */
    public static final int NAV_TEXT_INACTIVE = 0xFF999999;

    /**
     * 每个主题的 emoji 装饰。
     */
    public static final class Decor {
        /**
         * All six are display strings set once by the constructor. A theme may carry an empty
         * string in a slot, as the crow decor does for decoMid.
         */
        public final String tabNote;   // 笔记标签
        public final String tabTodo;   // 待办标签
        public final String tabMe;     // 我的标签
        public final String decoLeft;  // 左侧装饰
        public final String decoMid;   // 中部装饰
        public final String mascot;    // 主题吉祥物

        /**
         * Package-private, so outside code reads Decor instances through getDecor and cannot build
         * its own.
         */
        Decor(String tabNote, String tabTodo, String tabMe, String decoLeft, String decoMid, String mascot) {
            this.tabNote   = tabNote;
            this.tabTodo   = tabTodo;
            this.tabMe     = tabMe;
            this.decoLeft  = decoLeft;
            this.decoMid   = decoMid;
            this.mascot    = mascot;
        }
    }

    // ===== Theme record =====
    public static final class Theme {
        /**
         * Compared with the normalized stored key in getThemeByKey, so it must be unique within
         * THEMES.
         */
        public final String key;
        public final String name;
        public final int primary;        // 主色
        public final int primaryPressed; // 按下态颜色
        public final int primaryLight;   // 浅背景
        public final int primaryBorder;  // 描边
        public final int accent;         // 点缀色
        public final int navFill;        // 导航栏填充起始色
        public final int navFillEnd;     // 导航栏填充结束色
        /**
         * Several themes pass 0 here, which in ARGB is a fully transparent color.
         */
        public final int navStroke;      // 导航栏描边
        public final int navTextActive;  // 选中导航文字颜色
        public final int navTextInactive;// 未选中导航文字颜色
        // 动物装饰图
        public final int decorAnimalRes;
        // 植物装饰图
        public final int decorPlantRes;
        // 第三张装饰图
        public final int decorOrangeRes;
        // 装饰图是否为写实风格
        public final boolean decorRealistic;

        /**
         * Every THEMES entry calls this positionally with ten ints in a row. Reordering parameters
         * would compile unchanged and silently swap colors in every theme.
         */
        Theme(String key, String name,
              int primary, int primaryPressed, int primaryLight, int primaryBorder, int accent,
              int navFill, int navFillEnd, int navStroke,
              int navTextActive, int navTextInactive,
              int decorAnimalRes, int decorPlantRes, int decorOrangeRes, boolean decorRealistic) {
            this.key = key;
            this.name = name;
            this.primary = primary;
            this.primaryPressed = primaryPressed;
            this.primaryLight = primaryLight;
            this.primaryBorder = primaryBorder;
            this.accent = accent;
            this.navFill = navFill;
            this.navFillEnd = navFillEnd;
            this.navStroke = navStroke;
            this.navTextActive = navTextActive;
            this.navTextInactive = navTextInactive;
            this.decorAnimalRes = decorAnimalRes;
            this.decorPlantRes = decorPlantRes;
            // Some themes pass their plant drawable again here, so this and decorPlantRes may name
            // the same resource.
            this.decorOrangeRes = decorOrangeRes;
            this.decorRealistic = decorRealistic;
        }
    }

    // ===== 16 themes =====
    public static final Theme[] THEMES = new Theme[] {
        new Theme(KEY_ZALRETO, "Mylanbj原色",
            0xFF5B9CF5, 0xFF4A86D9, 0xFFE8F1FD, 0xFFBBD5F9, 0xFF5B9CF5,
            0xFFB5D2FB, 0xFF5B9CF5, 0,
            0xFF1E6FD6, 0xFF9DB7D9, R.drawable.decor_animal_zalreto, R.drawable.decor_plant_zalreto, R.drawable.decor_plant_zalreto, false),
        new Theme(KEY_RED, "赤狐枫晚",
            0xFFC83E4D, 0xFFAA3441, 0xFFF8E7E9, 0xFFEAB5BB, 0xFFC83E4D,
            0xFFFF9966, 0xFFFF3366, 0x4DFFFFFF,
            0xFFFFFFFF, 0xB3FFFFFF, R.drawable.decor_animal_red_fox, R.drawable.decor_plant_red_fox, R.drawable.decor_orange_red_fox, true),
        new Theme(KEY_ORANGE, "金葵灵栗",
            0xFFE67E22, 0xFFC36B1C, 0xFFFCEFE4, 0xFFF5CDAB, 0xFFE67E22,
            0xFFFFD1A3, 0xFFFFC085, 0,
            0xFFFF6B35, 0xFFC99A6E, R.drawable.decor_animal_golden_sun, R.drawable.decor_plant_golden_sun, R.drawable.decor_orange_golden_sun, true),
        new Theme(KEY_YELLOW, "雏蜜晴光",
            0xFFD4AC0D, 0xFFB4920B, 0xFFF9F5E1, 0xFFEEDFA3, 0xFFD4AC0D,
            0xFFFFF8E1, 0xFFFFFDE7, 0xFFFFFFFF,
            0xFFC67C00, 0xFF9E9E9E, R.drawable.decor_animal_lemon, R.drawable.decor_plant_lemon, R.drawable.decor_orange_lemon, true),
        new Theme(KEY_GREEN, "青荷蛙鸣",
            0xFF27AE60, 0xFF219351, 0xFFE5F5EB, 0xFFACE0C2, 0xFF27AE60,
            0xFFE8F5E9, 0xFF81C784, 0,
            0xFF1B5E20, 0xFF6FAF7F, R.drawable.decor_animal_frog, R.drawable.decor_plant_frog, R.drawable.decor_orange_frog, true),
        new Theme(KEY_CYAN, "青海灵龟",
            0xFF16A085, 0xFF128871, 0xFFE3F3F0, 0xFFA6DAD0, 0xFF16A085,
            0xFFE0F7FA, 0xFF00BCD4, 0,
            0xFF006064, 0xFF57B5BF, R.drawable.decor_animal_turtle, R.drawable.decor_plant_turtle, R.drawable.decor_orange_turtle, true),
        new Theme(KEY_BLUE, "蓝雀花楹",
            0xFF2980B9, 0xFF226C9D, 0xFFE5EFF6, 0xFFADCEE4, 0xFF2980B9,
            0xFFE1F5FE, 0xFFBBDEFB, 0xFFFFFFFF,
            0xFF1E88E5, 0xFF90CAF9, R.drawable.decor_animal_bluebird, R.drawable.decor_plant_bluebird, R.drawable.decor_orange_bluebird, true),
        new Theme(KEY_PURPLE, "薰衣灵猫",
            0xFF8E44AD, 0xFF783993, 0xFFF1E8F5, 0xFFD4B7DF, 0xFF8E44AD,
            0xFF9C27B0, 0xFFE1BEE7, 0xFFFFFFFF,
            0xFF6A1B9A, 0xFF9E9E9E, R.drawable.decor_animal_cat, R.drawable.decor_plant_cat, R.drawable.decor_orange_cat, true),
        new Theme(KEY_DARK, "墨鸦幽菓",
            0xFF718096, 0xFF606C7F, 0xFFEDEFF2, 0xFFC9CED7, 0xFF718096,
            0xFF2A2A2A, 0xFF3A3A3A, 0,
            0xFFFFFFFF, 0xFFFFFFFF, R.drawable.decor_animal_crow, R.drawable.decor_plant_crow, R.drawable.decor_plant_crow, false),
        new Theme(KEY_WHITE, "铃兰雪兔",
            0xFF95A5A6, 0xFF7E8C8D, 0xFFF2F4F4, 0xFFD6DCDD, 0xFF95A5A6,
            0xFFFAFAFA, 0xFFE0E0E0, 0xFFBDBDBD,
            0xFF607D8B, 0xFF90A4AE, R.drawable.decor_animal_rabbit, R.drawable.decor_plant_rabbit, R.drawable.decor_orange_rabbit, true),
        new Theme(KEY_SAKURA, "樱花季节",
            0xFFF2B5C2, 0xFFCD99A4, 0xFFFDF6F7, 0xFFFAE2E7, 0xFFF2B5C2,
            0xFFFFF0F5, 0xFFFFF6FA, 0,
            0xFFD16A86, 0xFF9E9E9E, R.drawable.decor_animal_sakura, R.drawable.decor_plant_sakura, R.drawable.decor_orange_sakura, true),
        new Theme(KEY_CAMP, "森林露营",
            0xFF5D7B4F, 0xFF4F6843, 0xFFEBEFE9, 0xFFC1CCBC, 0xFF5D7B4F,
            0xFF558B2F, 0xFF8BC34A, 0xFFFFFFFF,
            0xFFF5F5F5, 0xFFD7CCC8, R.drawable.decor_animal_camp, R.drawable.decor_plant_camp, R.drawable.decor_orange_camp, true),
        new Theme(KEY_OCEAN, "海洋清凉",
            0xFF48A9C5, 0xFF3D8FA7, 0xFFE9F4F8, 0xFFB9DEE8, 0xFF48A9C5,
            0xFF80DEEA, 0xFFB2EBF2, 0xFFFFFFFF,
            0xFF0288D1, 0xFFB3E5FC, R.drawable.decor_animal_ocean, R.drawable.decor_plant_ocean, R.drawable.decor_orange_ocean, true),
        new Theme(KEY_MINT, "薄荷清新",
            0xFF73C8A9, 0xFF61AA8F, 0xFFEEF8F4, 0xFFC9EADE, 0xFF73C8A9,
            0xFFC8E6C9, 0xFFB2FFEB, 0xFFFFFFFF,
            0xFF009688, 0xFFA5D6A7, R.drawable.decor_animal_mint, R.drawable.decor_plant_mint, R.drawable.decor_orange_mint, true),
        new Theme(KEY_CARAMEL, "焦糖复古",
            0xFFA65C32, 0xFF8D4E2A, 0xFFF4EBE6, 0xFFDDC1B1, 0xFFA65C32,
            0xFFD48C4D, 0xFFB06D3A, 0,
            0xFF5C3A1A, 0xFF7A5333, R.drawable.decor_animal_caramel, R.drawable.decor_plant_caramel, R.drawable.decor_orange_caramel, true),
        new Theme(KEY_NIGHT, "夜空星月",
            0xFF8B93D9, 0xFF767CB8, 0xFFF1F2FA, 0xFFD2D5F0, 0xFF8B93D9,
            0xFF1A237E, 0xFF4A148C, 0xFFFFFFFF,
            0xFF9FA8DA, 0xFFE1BEE7, R.drawable.decor_animal_night_real, R.drawable.decor_plant_night_real, R.drawable.decor_plant_night_real, true),
    };

    // ===== Per-theme decor =====
    private static final HashMap<String, Decor> DECORS = new HashMap<>();
    static {
        // One Decor instance can back several keys: ORANGE and YELLOW share sunDecor, CYAN and
        // OCEAN share seaDecor, GREEN and MINT share plantDecor. This works because every Decor
        // field is final.
        final Decor bluebirdDecor = new Decor("🌱", "🚿", "🧑‍🌾", "🌸", "🌷", "🐦");
        final Decor sunDecor   = new Decor("🏖️", "🛟", "🏄", "☀️", "🌊", "🍉");
        final Decor caramelDecor = new Decor("🍁", "🌰", "🧺", "🍁", "🍂", "🐿️");
        final Decor rabbitDecor  = new Decor("🧣", "❄️", "⛄", "❄️", "🌨️", "⛄");
        final Decor catDecor     = new Decor("🐟", "🐾", "🏠", "🐾", "🐟", "🐱");
        // decoMid is an empty string rather than null, so callers get a string for every slot of
        // this decor.
        final Decor crowDecor    = new Decor("🎍", "🎋", "🐼", "🎍", "", "🐼");
        final Decor redFoxDecor  = new Decor("🍂", "🌰", "🦊", "🍁", "✨", "🦊");
        final Decor seaDecor     = new Decor("🌊", "🫧", "🐳", "🫧", "🌊", "🐳");
        final Decor campDecor    = new Decor("🌳", "🍄", "🏡", "🍄", "🌿", "🌲");
        final Decor sakuraDecor  = new Decor("🌸", "💐", "🏺", "🌸", "💮", "🌺");
        final Decor plantDecor   = new Decor("🪴", "💧", "🌻", "🪴", "🌿", "🌵");
        final Decor nightDecor   = new Decor("💐", "🦋", "🏛️", "✨", "🌿", "💐");

        // KEY_ZALRETO is deliberately not added, which is why getDecor yields null for the default
        // theme.
        DECORS.put(KEY_RED,     redFoxDecor);
        DECORS.put(KEY_ORANGE,  sunDecor);
        DECORS.put(KEY_YELLOW,  sunDecor);
        DECORS.put(KEY_GREEN,   plantDecor);
        DECORS.put(KEY_CYAN,    seaDecor);
        DECORS.put(KEY_BLUE,    bluebirdDecor);
        DECORS.put(KEY_PURPLE,  catDecor);
        DECORS.put(KEY_DARK,    crowDecor);
        DECORS.put(KEY_WHITE,   rabbitDecor);
        DECORS.put(KEY_SAKURA,  sakuraDecor);
        DECORS.put(KEY_CAMP,    campDecor);
        DECORS.put(KEY_OCEAN,   seaDecor);
        DECORS.put(KEY_MINT,    plantDecor);
        DECORS.put(KEY_CARAMEL, caramelDecor);
        DECORS.put(KEY_NIGHT,   nightDecor);
    }

    /** Alpha-preserving lighten toward white by [amount] in 0..1. */
    public static int lighten(int color, float amount) {
        // Unsigned shift for alpha; the other channels are masked with 0xFF, so sign extension
        // from >> does not matter.
        int a = (color >>> 24) & 0xFF;
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // Each channel moves the given fraction of its distance to 255. Example: 0xFF5B9CF5 at 0.5
        // gives r 91+164*0.5=173, g 156+99*0.5=205.5, which rounds to 206, and b 245+10*0.5=250,
        // so the result is 0xFFADCEFA. With amount in 0..1, each channel stays within 0..255.
        r = Math.round(r + (255 - r) * amount);
        g = Math.round(g + (255 - g) * amount);
        b = Math.round(b + (255 - b) * amount);
        // Shifting alpha into the top byte can make the int negative, which is the normal form of
        // an opaque Android color int.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** Alpha-preserving darken by multiplying RGB by (1 - amount). */
    public static int darken(int color, float amount) {
        // Unpacks the channels the same way as lighten, so both helpers agree on channel layout.
        int a = (color >>> 24) & 0xFF;
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // Scales each channel toward 0 and leaves alpha unchanged. Example: 0xFF5B9CF5 at 0.2
        // gives red round(91*0.8)=73. A negative amount makes factor above 1 and can push a channel
        // past 255, corrupting the packed result.
        float factor = 1f - amount;
        r = Math.round(r * factor);
        g = Math.round(g * factor);
        b = Math.round(b * factor);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Only static members exist, so instances are prevented.
     */
    private ThemeManager() {}

    /**
     * Looks the preferences up on every call and relies on ZalretoApp.getContext() returning a
     * usable context at that moment.
     */
    private static SharedPreferences prefs() {
        return ZalretoApp.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Map legacy color-family keys to the new theme keys. */
    public static String normalizeKey(String key) {
        // A null key becomes the default theme key. Known legacy keys are translated, for example
        // "snow" becomes KEY_WHITE. Any other string comes back unchanged, and getThemeByKey
        // handles an unknown one by falling back.
        if (key == null) return THEMES[0].key;
        for (int i = 0; i < LEGACY_KEYS.length; i++) {
            if (LEGACY_KEYS[i].equals(key)) return LEGACY_MAP[i];
        }
        return key;
    }

    public static String getThemeKey() {
        // With nothing stored, the default is THEMES[0].key. A legacy value read from storage is
        // translated here on every read, and the stored value itself is not rewritten.
        String raw = prefs().getString(KEY_THEME, THEMES[0].key);
        return normalizeKey(raw);
    }

    public static void setThemeKey(String key) {
        // Saves the normalized key, so a legacy key is stored in its new form. apply() updates the
        // in-memory preferences at once and writes to disk in the background, so a following
        // getThemeKey already sees the new value. An unknown key is stored as given.
        prefs().edit().putString(KEY_THEME, normalizeKey(key)).apply();
    }

    public static Theme getTheme() {
        // Nothing is cached; each call rereads preferences and rescans THEMES, so a change from
        // setThemeKey takes effect on the next call.
        return getThemeByKey(getThemeKey());
    }

    public static Theme getThemeByKey(String key) {
        // Normalizing here as well lets callers pass raw or legacy keys directly. A linear scan is
        // enough for the sixteen-entry table, and null or unmatched keys resolve to THEMES[0].
        String normalized = normalizeKey(key);
        for (Theme t : THEMES) {
            if (t.key.equals(normalized)) return t;
        }
        return THEMES[0];
    }

    /**
     * Each accessor calls getTheme separately, so reading several colors repeats the preference
     * read and table scan each time.
     */
    public static int getPrimary() { return getTheme().primary; }
    public static int getPrimaryPressed() { return getTheme().primaryPressed; }
    public static int getPrimaryLight() { return getTheme().primaryLight; }
    public static int getPrimaryBorder() { return getTheme().primaryBorder; }
    public static int getAccent() { return getTheme().accent; }

    /** 当前主题的 emoji 装饰，没有装饰的主题返回 null。 */
    public static Decor getDecor() {
        // KEY_ZALRETO has no entry in DECORS, and neither does an unknown stored key, so this
        // returns null for them; callers must handle null.
        return DECORS.get(getThemeKey());
    }

    /** Returns a dark or white foreground color contrasting with the given solid surface (luma threshold). */
    public static int onPrimary(int bg) {
        // Alpha is ignored and only the RGB bytes count, so a translucent color is judged as if it
        // were opaque.
        int r = (bg >> 16) & 0xFF;
        int g = (bg >> 8) & 0xFF;
        int b = bg & 0xFF;
        // Weighted luma scaled to 0..1. Example: 0xFF5B9CF5 gives
        // (0.299*91+0.587*156+0.114*245)/255 = 146.71/255 ≈ 0.575.
        double lum = (0.299 * r + 0.587 * g + 0.114 * b) / 255.0;
        // Above 0.6 returns near-black text, otherwise white. So 0xFF5B9CF5 at 0.575 gets white,
        // while 0xFFF2B5C2 at about 200.72/255 ≈ 0.787 gets 0xFF1A1A1A.
        return lum > 0.6 ? 0xFF1A1A1A : 0xFFFFFFFF;
    }
}
