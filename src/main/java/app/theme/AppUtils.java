/*
 * Static helpers for per-profile statistics kept in zalreto_profile_stats (a running word count
 * and a usage-day count), list merging, and locked note ids kept in a separate zalreto_note_lock
 * file. Both null checks pass their exception to trimStackTrace before throwing, so each trace
 * begins at the caller outside this class. All preference access depends on ZalretoApp.appContext
 * already being set.
 */
package app.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalreto.zalreto.ZalretoApp;
import com.zalreto.zalreto.ui.HomeActivity;

import androidx.collection.ArraySet;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 应用级通用工具方法：字数与使用天数统计、空安全比较、非空检查、列表合并与笔记锁定状态。
 */
public abstract class AppUtils {

    /** 累加字数统计，结果不小于 0。 */
    public static void addWordCount(int n) {
        // Zero skips a needless write. A negative n subtracts, and the total is clamped at 0: a
        // stored 3 with n = -5 gives -2, which is saved as 0.
        if (n == 0) return;
        long count = getProfilePreferences().getLong("word_count", 0L) + n;
        if (count < 0) count = 0;
        getProfilePreferences().edit().putLong("word_count", count).apply();
    }

    /**
     * 用 Object.equals 进行空安全比较：两者都为空返回 true，
     * 一个为空一个不空返回 false，否则按 a.equals(b) 比较。
     */
    public static boolean equalsNullSafe(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** 对象为空时抛出带名称说明的空指针异常。 */
    public static void checkNotNull(Object obj, String key) {
        if (obj == null) {
            NullPointerException exception = new NullPointerException(key.concat(" must not be null"));
            trimStackTrace(exception);
            throw exception;
        }
    }

    /** 参数为空时抛出指明调用方法与参数名的空指针异常。 */
    public static void checkNotNullParameter(Object value, String paramName) {
        if (value == null) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String className = AppUtils.class.getName();
            int index = 0;
            // The first loop skips frames above this class, such as getStackTrace itself, and the
            // second skips this class's own frames to land on the caller. With frames
            // [getStackTrace, checkNotNullParameter, Foo.bar], index becomes 1 and then callerIndex
            // becomes 2, which names Foo.bar.
            while (!stackTrace[index].getClassName().equals(className)) {
                index++;
            }
            int callerIndex = index;
            while (stackTrace[callerIndex].getClassName().equals(className)) {
                callerIndex++;
            }
            StackTraceElement caller = stackTrace[callerIndex];
            NullPointerException exception = new NullPointerException(
                    "Parameter specified as non-null is null: " + "method " + caller.getClassName() + "." + caller
                            .getMethodName() + ", parameter " + paramName);
            trimStackTrace(exception);
            throw exception;
        }
    }

    /** 合并两个列表；任一为空时直接返回另一个。 */
    public static List mergeLists(ArrayList first, ArrayList second) {
        // A null side returns the other list itself, not a copy, and two nulls give null.
        // Otherwise the result is a new list with first's items first.
        if (first == null) return second;
        if (second == null) return first;
        ArraySet merged = new ArraySet(second.size() + first.size());
        merged.addAll(first);
        merged.addAll(second);
        return new ArrayList(merged);
    }

    public static int getDaysSinceRegistered() {
        // 优先使用在线注册日期 (registered_at)
        String regStr = getProfilePreferences().getString("registered_at", "");
        if (!TextUtils.isEmpty(regStr)) {
            int onlineDays = -1;
            if (regStr != null) {
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Calendar registered = Calendar.getInstance();
                String trimmed = regStr.trim();
                boolean parsed = true;
                try {
                    // 只取前 10 位的日期部分
                    if (trimmed.length() >= 10) {
                        registered.setTime(format.parse(trimmed.substring(0, 10)));
                    } else {
                        registered.setTime(format.parse(trimmed));
                    }
                } catch (Exception e) {
                    try {
                        registered.setTime(format.parse(regStr.trim()));
                    } catch (ParseException e1) {
                        parsed = false;
                    }
                }
                if (parsed) {
                    Calendar today = Calendar.getInstance();
                    // Both calendars are moved to midnight so the time of day never shifts the
                    // count.
                    today.set(Calendar.HOUR_OF_DAY, 0);
                    today.set(Calendar.MINUTE, 0);
                    today.set(Calendar.SECOND, 0);
                    today.set(Calendar.MILLISECOND, 0);
                    registered.set(Calendar.HOUR_OF_DAY, 0);
                    registered.set(Calendar.MINUTE, 0);
                    registered.set(Calendar.SECOND, 0);
                    registered.set(Calendar.MILLISECOND, 0);
                    long diffMs = today.getTimeInMillis() - registered.getTimeInMillis();
                    // 注册日期在未来时按 1 天计，注册当天=1天
                    if (diffMs < 0) {
                        onlineDays = 1;
                    } else {
                        // A registration three days before today gives 3 × 86400000 ms, which is 4
                        // days. An unparsable date leaves onlineDays at -1 and falls through to
                        // the local count.
                        onlineDays = (int) Math.round(diffMs / 86400000.0) + 1;
                    }
                }
            }
            if (onlineDays > 0) {
                return onlineDays;
            }
        }

        // 没有可用的注册日期时，按本地首次记录的时间推算
        long now = System.currentTimeMillis();
        long firstMs = getProfilePreferences().getLong("first_day_millis", 0L);
        // The first call without a usable date stores the current time and returns 1. A clock set
        // back before that stored time is clamped to a difference of 0.
        if (firstMs == 0) {
            getProfilePreferences().edit().putLong("first_day_millis", now).apply();
            return 1; // 首次记录当天记为 1 天
        }
        long diff = now - firstMs;
        if (diff < 0) diff = 0;
        // For example, 36 hours after the first record gives 1 + 1 = 2.
        return 1 + (int) (diff / (24L * 60L * 60L * 1000L)); // 当天=1天，次日=2天，以此类推
    }

    /** 返回个人统计数据使用的 SharedPreferences。 */
    public static SharedPreferences getProfilePreferences() {
        return ZalretoApp.appContext.getSharedPreferences("zalreto_profile_stats", Context.MODE_PRIVATE);
    }

    /** 去掉异常栈中本类及其之前的栈帧。 */
    public static void trimStackTrace(NullPointerException npe) {
        String name = AppUtils.class.getName();
        StackTraceElement[] stackTrace = npe.getStackTrace();
        int index = -1;
        int length = stackTrace.length;
        for (int i = 0; i < length; i++) {
            // Keeps the last index of a frame from this class and drops that frame and everything
            // before it. With no such frame, index stays -1 and the whole trace is kept.
            if (name.equals(stackTrace[i].getClassName())) index = i;
        }
        npe.setStackTrace(Arrays.copyOfRange(stackTrace, index + 1, length));
    }

    /** 记录或移除指定笔记的锁定状态。 */
    public static void setNoteLocked(HomeActivity actv, long noteId, boolean locked) {
        if (actv == null) return;
        // A null activity or a negative id is ignored, and every failure below is swallowed.
        if (noteId < 0) return;
        try {
            SharedPreferences prefs = actv.getApplicationContext()
                    .getSharedPreferences("zalreto_note_lock", Context.MODE_PRIVATE);
            Set lockedIds;
            try {
                Set set = prefs.getStringSet("locked_note_ids", new HashSet<String>());
                // The code edits a copy rather than the set getStringSet returned, so the stored
                // instance is never changed in place. An unreadable value starts from an empty
                // set.
                lockedIds = new HashSet<>(set);
            } catch (Throwable t) {
                lockedIds = new HashSet<>();
            }
            String idStr = String.valueOf(noteId);
            if (locked) lockedIds.add(idStr);
            else lockedIds.remove(idStr);
            prefs.edit().putStringSet("locked_note_ids", lockedIds).apply();
        } catch (Throwable t) { /* ignore */ }
    }
}
