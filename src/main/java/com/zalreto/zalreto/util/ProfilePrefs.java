/*
 * Caches profile statistics in SharedPreferences: a registration date string, a first-open
 * timestamp and a running word count. getUseDays counts calendar days inclusively from the saved
 * registration date. When that date is missing or cannot be parsed, it counts elapsed 24-hour
 * periods since the first time the fallback ran. The word count is adjusted only through signed
 * deltas and never drops below zero.
 */
package com.zalreto.zalreto.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalreto.zalreto.ZalretoApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 个人资料本地缓存：
 * 注册天数、记录字数。存到 SharedPreferences。
 */
public final class ProfilePrefs {

    private static final String PREFS = "zalreto_profile_stats";
    private static final String KEY_FIRST_DAY = "first_day_millis";
    private static final String KEY_REGISTERED_AT = "registered_at";
    private static final String KEY_WORD_COUNT = "word_count";

    private ProfilePrefs() {
    }

    private static SharedPreferences prefs() {
        return ZalretoApp.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * 注册已使用天数：优先用注册日期算，其次用首次打开日算，都没有给1。
     */
    public static int getUseDays() {
        // 优先：用固定的注册日期计算
        String registeredAt = getRegisteredAt();
        if (!TextUtils.isEmpty(registeredAt)) {
            // computeDaysFrom returns -1 only when parsing fails and at least 1 otherwise, so this
            // check only screens out unparseable dates.
            int days = computeDaysFrom(registeredAt);
            if (days > 0) {
                return days;
            }
        }

        // 兜底：首次打开应用的日期，只在固定注册时间缺失时使用
        return fallbackDays();
    }

    /**
     * 兜底计算：从首次打开应用到今天。
     * 如果首次打开时间缺失，先写入当前时间，再返回第 1 天。
     */
    private static int fallbackDays() {
        long now = System.currentTimeMillis();
        long first = prefs().getLong(KEY_FIRST_DAY, 0L);
        // The first call stores the current time, which fixes the starting point for later calls.
        if (first == 0L) {
            prefs().edit().putLong(KEY_FIRST_DAY, now).apply();
            return 1;
        }
        long diff = now - first;
        if (diff < 0) diff = 0;
        // Counts whole 24-hour periods, not calendar days, e.g. first opened at 23:00 and checked
        // at 01:00 two hours later gives 0 periods and day 1.
        int days = (int) (diff / (24L * 60 * 60 * 1000));
        return days + 1;
    }

    /**
     * 根据固定注册日期计算使用天数。
     * 以注册日的 0 点到今天 0 点的天数差 + 1 为准：
     * - 注册日、没过 24 小时还是第 1 天（24 小时内都算第一天）
     * - 每过一天累加 1，跨过午夜即 +1 天
     */
    private static int computeDaysFrom(String registeredAt) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar start = Calendar.getInstance();
        try {
            // Keeps the first ten characters, so "yyyy-MM-dd HH:mm:ss" text parses by its date
            // part; a shorter string throws and falls through to parsing the whole trimmed string.
            start.setTime(sdf.parse(registeredAt.trim().substring(0, 10)));
        } catch (Exception e) {
            try {
                start.setTime(sdf.parse(registeredAt.trim()));
            } catch (ParseException e2) {
                // Neither form parsed, so the caller falls back to the first-open date.
                return -1;
            }
        }

        Calendar now = Calendar.getInstance();

        // 只按天算：同一天 = 第 1 天（24 小时内都算第一天），跨过 0 点才 +1 天
        // 把时分秒全部清零，只比较日期
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);

        long diff = now.getTimeInMillis() - start.getTimeInMillis();
        // A registration date later than today still counts as day 1.
        if (diff < 0) {
            return 1;
        }
        int days = (int) Math.round(diff / (24.0 * 60 * 60 * 1000));
        // 注册当天必须算 1 天，24 小时未满也算
        return days + 1;
    }

    /**
     * 保存注册日期：接收以 yyyy-MM-dd 开头的时间字符串。
     * 该日期后续只作为"注册天数"的固定起点。
     */
    public static void saveRegisteredAt(String registeredAt) {
        if (registeredAt == null) return;
        // The value is not checked here; text that cannot be parsed later makes getUseDays use the
        // fallback.
        prefs().edit().putString(KEY_REGISTERED_AT, registeredAt).apply();
    }

    /** 获取已保存的注册日期，没有则返回空字符串。 */
    public static String getRegisteredAt() {
        return prefs().getString(KEY_REGISTERED_AT, "");
    }

    /**
     * 累加记录字数，总数不小于 0。
     */
    public static void addWordCount(int delta) {
        if (delta == 0) return;
        long current = prefs().getLong(KEY_WORD_COUNT, 0L);
        current += delta;
        // Negative deltas are clamped, e.g. 5 plus -8 is stored as 0.
        if (current < 0) current = 0;
        prefs().edit().putLong(KEY_WORD_COUNT, current).apply();
    }

    /** 当前记录字数 */
    public static long getWordCount() {
        return prefs().getLong(KEY_WORD_COUNT, 0L);
    }
}
