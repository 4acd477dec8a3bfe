/*
 * Handles uncaught exceptions in three steps. It first counts the crash in a SharedPreferences
 * file, then appends a sanitized report to a rotating log in the app's private files directory,
 * and finally passes the exception to the handler it wraps. The crash count, timestamp, safe-mode
 * flag and restart-attempt count all live in that one preferences file, which the static helpers
 * also read and write. Other code can therefore check isSafeMode, end it with clearSafeMode, or
 * reset restart attempts without an instance. Every step is wrapped so that a failure in one never
 * stops the next.
 */
package app.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.zalreto.zalreto.ZalretoApp;
import com.zalreto.zalreto.net.ZalretoException;

import app.theme.LogSanitizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 全局未捕获异常处理器。
 *
 * <p>设计目标：
 * <ol>
 *   <li>任何未捕获异常都会被记录到本地日志文件，便于事后排查。</li>
 *   <li>所有 IO 操作都放在 try/catch 中兜底，失败后仍交给原有 handler。</li>
 *   <li>日志文件落到应用私有目录，不需要任何存储权限。</li>
 *   <li>连续崩溃达到 {@link #CRASH_LIMIT} 次时写入安全模式标记，
 *       下次启动时跳过悬浮球自动启动与自动重启。</li>
 * </ol>
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes. Rotation is checked only before a new report is appended,
     * so the active file can pass this size by one report before it is rotated.
     */
    private static final long MAX_LOG_BYTES = 2 * 1024 * 1024;
    private static final String LOG_NAME = "crash_log.txt";

    /** 安全模式相关 SharedPreferences 文件与 Key。 */
    private static final String GUARD_PREFS = "zalreto_crash_guard";
    private static final String KEY_CRASH_COUNT = "crash_count";
    private static final String KEY_LAST_CRASH_TS = "last_crash_ts";
    private static final String KEY_SAFE_MODE = "safe_mode";

    /** 自动重启尝试次数的 Key。 */
    public static final String KEY_RESTART_ATTEMPT = "restart_attempt";

    /** 达到该连续崩溃次数即进入安全模式。 */
    private static final int CRASH_LIMIT = 3;
    /** 连续崩溃判定时间窗（ms）；超出窗口重新计数。 */
    private static final long CRASH_WINDOW_MS = 5 * 60 * 1000L;

    /** 自动重启的退避延迟（ms）。 */
    public static final long[] RESTART_DELAYS_MS = {
            0L, 2_000L, 10_000L, 30_000L, 60_000L
    };

    /**
     * The handler that was in place before this one, kept so that normal handling still runs after
     * logging. If it is null, uncaughtException simply returns after the local steps.
     */
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    /** 当前是否处于安全模式。 */
    public static boolean isSafeMode(Context context) {
        // A null context, or any failure reading preferences, reports false. Errors therefore fall
        // back to normal startup.
        if (context == null) {
            return false;
        }
        try {
            SharedPreferences sp = context.getSharedPreferences(GUARD_PREFS, Context.MODE_PRIVATE);
            return sp.getBoolean(KEY_SAFE_MODE, false);
        } catch (Throwable t) {
            return false;
        }
    }

    /** 清除安全模式标记与崩溃计数。 */
    public static void clearSafeMode(Context context) {
        if (context == null) {
            return;
        }
        try {
            SharedPreferences sp = context.getSharedPreferences(GUARD_PREFS, Context.MODE_PRIVATE);
            // Also resets the count and timestamp, so the next crash starts a fresh window at 1
            // instead of continuing the old streak.
            sp.edit()
                    .putBoolean(KEY_SAFE_MODE, false)
                    .putInt(KEY_CRASH_COUNT, 0)
                    .putLong(KEY_LAST_CRASH_TS, 0)
                    .apply();
        } catch (Throwable ignored) {
            // 兜底：任何失败都静默忽略
        }
    }

    /**
     * 记录一次崩溃到安全模式计数器；时间窗内连续崩溃达到上限即进入安全模式。
     * 全程兜底，任何失败都静默返回。
     */
    public static void recordCrash() {
        try {
            // Reads the statically held app context, because the handler has no Context of its
            // own. If that context is not set yet, the crash is not counted.
            Context ctx = ZalretoApp.appContext;
            if (ctx == null) {
                return;
            }
            SharedPreferences sp = ctx.getSharedPreferences(GUARD_PREFS, Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            long lastTs = sp.getLong(KEY_LAST_CRASH_TS, 0);
            int newCount;
            // Example: a crash at t=0 gives count 1, and one at t=120,000 ms gives 2. A third at
            // t=250,000 gives 3, which reaches CRASH_LIMIT and sets safe mode. If the third came
            // at t=430,000 instead, 310,000 ms after the second, the count would restart at 1.
            if (lastTs <= 0 || now - lastTs > CRASH_WINDOW_MS) {
                newCount = 1;
            } else {
                newCount = sp.getInt(KEY_CRASH_COUNT, 0) + 1;
            }
            SharedPreferences.Editor editor = sp.edit()
                    .putInt(KEY_CRASH_COUNT, newCount)
                    .putLong(KEY_LAST_CRASH_TS, now);
            if (newCount >= CRASH_LIMIT) {
                editor.putBoolean(KEY_SAFE_MODE, true);
                Log.w("CrashHandler", "连续崩溃 " + newCount
                        + " 次，进入安全模式：跳过悬浮球自动启动与自动重启");
            }
            editor.apply();
        } catch (Throwable ignored) {
            // 兜底：任何失败都不影响崩溃处理链路
        }
    }

    /** 重置自动重启尝试次数。 */
    public static void resetRestartAttempts(Context context) {
        if (context == null) {
            return;
        }
        try {
            SharedPreferences sp = context.getSharedPreferences(GUARD_PREFS, Context.MODE_PRIVATE);
            // Touches only the restart-attempt counter; the safe-mode flag and crash count are
            // left as they are.
            sp.edit().putInt(KEY_RESTART_ATTEMPT, 0).apply();
        } catch (Throwable ignored) {
        }
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        try {
            // The crash is counted before the log is written, so safe-mode state is saved even if
            // writing the log throws. Each step has its own catch, so neither can keep the wrapped
            // handler from running.
            recordCrash();
        } catch (Throwable ignored) {
        }

        try {
            writeCrashLog(thread, throwable);
        } catch (Throwable ignored) {
            // 兜底：写日志失败也不能影响下一步抛给系统 handler
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }

    /**
     * Casts the stored app context to ZalretoApp. Rotation, formatting and the cast are not
     * guarded here, so a direct caller must be ready for exceptions, as uncaughtException is.
     */
    public static void writeCrashLog(Thread thread, Throwable throwable) {
        ZalretoApp app = (ZalretoApp) ZalretoApp.appContext;
        if (app == null) {
            return;
        }

        // 写入前先轮转（最多保留 3 份历史）
        File filesDir = app.getFilesDir();
        File logFile = new File(filesDir, LOG_NAME);
        // Rotation shifts the history: .3 is deleted, .2 becomes .3, .1 becomes .2, and the active
        // file becomes .1. The new report then starts a fresh crash_log.txt. Rename results are
        // ignored, so if a rename fails the report is appended to the oversized file.
        if (logFile.exists() && logFile.length() > MAX_LOG_BYTES) {
            File parent = logFile.getParentFile();
            if (parent != null) {
                File last = new File(parent, LOG_NAME + ".3");
                if (last.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    last.delete();
                }
                // Counts down so that each rename targets a name already freed: .2 moves to .3
                // before .1 takes the .2 name.
                for (int i = 2; i >= 1; i--) {
                    File from = new File(parent, LOG_NAME + "." + i);
                    if (from.exists()) {
                        File to = new File(parent, LOG_NAME + "." + (i + 1));
                        //noinspection ResultOfMethodCallIgnored
                        from.renameTo(to);
                    }
                }
                //noinspection ResultOfMethodCallIgnored
                logFile.renameTo(new File(parent, LOG_NAME + ".1"));
            }
        }

        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
                .format(new Date());

        StringBuilder sb = new StringBuilder(4096);
        sb.append("========== Zalreto Crash ==========").append('\n');
        sb.append("time: ").append(time).append('\n');
        sb.append("thread: ").append(thread.getName()).append('\n');
        sb.append("device: ").append(Build.BRAND).append(' ').append(Build.MODEL)
                .append(" | Android ").append(Build.VERSION.RELEASE)
                .append(" | SDK ").append(Build.VERSION.SDK_INT).append('\n');
        sb.append("exception: ").append(throwable.getClass().getName()).append('\n');
        // For ZalretoException only the code is logged and never the message. Other exceptions
        // have their message passed through LogSanitizer.
        if (throwable instanceof ZalretoException) {
            sb.append("code: ").append(((ZalretoException) throwable).getCode()).append('\n');
        } else if (throwable.getMessage() != null) {
            sb.append("message: ").append(LogSanitizer.sanitize(throwable.getMessage())).append('\n');
        }
        sb.append("stack:").append('\n');
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        // 嵌套异常带来的 cause 链
        Throwable cause = throwable.getCause();
        // Prints each cause again with its own full trace, prefixed by "Caused by: ", until
        // getCause returns null.
        while (cause != null) {
            pw.append("Caused by: ");
            cause.printStackTrace(pw);
            cause = cause.getCause();
        }
        pw.flush();
        // The whole trace is sanitized, not just the top message, because printed traces include
        // the messages of the exception and its causes.
        String stack = LogSanitizer.sanitize(sw.toString());
        sb.append(stack).append('\n');

        // 追加写入并完成后关闭流
        FileOutputStream fos = null;
        try {
            // Opened in append mode so reports pile up until the next rotation. The text is
            // encoded as UTF-8 so non-ASCII messages are written intact.
            fos = new FileOutputStream(logFile, true);
            fos.write(sb.toString().getBytes("UTF-8"));
            fos.flush();
            Log.e("CrashHandler", "崩溃日志已写入: " + logFile.getAbsolutePath());
        } catch (Exception writeEx) {
            Log.e("CrashHandler", "崩溃日志写入失败: " + writeEx.getMessage());
        } finally {
            // Closing happens in finally so the stream is released even after a write failure. Any
            // close error is swallowed so the crash path is not interrupted.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
