/*
 * Keeps the login session in encrypted preferences that are created lazily on first access. Once
 * that creation fails, the class falls back to a process-wide in-memory map. Every accessor first
 * calls getPreferences(), and a null result sends the read or write to memoryStore under the class
 * lock. The first successful creation also copies the old plaintext token, username and nickname
 * into encrypted storage, and resetSession closes that path for the rest of the process.
 */
package app.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalreto.zalreto.ZalretoApp;

import java.util.HashMap;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

/**
 * 登录会话管理：会话保存在加密存储 {@code zalreto_session_encrypted} 中；
 * 加密存储不可用时降级为仅内存的会话，不落盘明文。
 */
public abstract class SessionManager {

    /* 老的明文会话文件，只用于一次性迁移，迁移后立即清空。 */
    private static final String SESSION_LEGACY = "zalreto_session";

    /*
      旧会话是否已处理过的标记。
      一旦为 true，migrateLegacySession() 不再读取 SESSION_LEGACY。
     */
    public static volatile boolean migrated;

    /*
      getPreferences() 是否处于永久失败状态（密钥库不可用）。
      一旦置 true，整个进程的 getPreferences() 全返回 null 走内存（不落盘明文），
      避免每次调用都重试密钥库并触发卡顿；用户本次重新登录即可。
     */
    public static volatile boolean disabled;


    /**
     * Volatile, so the unlocked null check in getPreferences sees a fully published instance.
     */
    public static volatile SharedPreferences encryptedPrefs;

    /**
     * Not synchronized by itself, so every access here locks SessionManager.class. user_id is kept
     * as decimal text.
     */
    public static final HashMap<String, String> memoryStore = new HashMap<>();

    /* ---------- getters ---------- */
    public static long getUserId() {
        SharedPreferences p = getPreferences();
        if (p == null) {
            synchronized (SessionManager.class) {
                String stored = memoryStore.get("user_id");
                try {
                    // An absent or non-numeric value yields 0, the same default the encrypted
                    // branch uses.
                    return stored == null ? 0L : Long.parseLong(stored);
                } catch (NumberFormatException e) {
                    return 0L;
                }
            }
        }
        return p.getLong("user_id", 0);
    }

    /**
     * 是否为管理员：以会话中的 role 字段为准（大小写不敏感，取值 "admin"）。
     */
    public static boolean isAdmin() {
        return "admin".equalsIgnoreCase(getSessionString("role"));
    }

    /** 是否存在有效的登录令牌 */
    public static boolean isLoggedIn() {
        // A missing key reads as "", so no token and an empty token both count as logged out.
        return !getSessionString("token").isEmpty();
    }

    /** 把老会话一次性迁移到加密存储。幂等。 */
    public static void migrateLegacySession(Context ctx) {
        // migrated is set before any reading, so a failure below is logged once and never retried.
        if (migrated || encryptedPrefs == null) return;
        migrated = true;
        try {
            SharedPreferences legacy = ctx.getSharedPreferences(SESSION_LEGACY, Context.MODE_PRIVATE);
            // A legacy file without a token is left as is, but it is never read again.
            if (!legacy.contains("token")) return;
            // An existing encrypted token is not overwritten. Only these three values move, so
            // role reads as "" until the next saveSession.
            if (!encryptedPrefs.contains("token")) {
                String token = legacy.getString("token", "");
                String username = legacy.getString("username", "");
                String nickname = legacy.getString("nickname", "");
                final SharedPreferences.Editor editor = encryptedPrefs.edit();
                editor.putString("token", token);
                editor.putString("username", username);
                editor.putString("nickname", nickname);
                editor.apply();
            }
            legacy.edit().clear().apply();
        } catch (Exception e) {
            Log.w("ZalretoSession", "迁移旧会话失败，用户需重新登录一次", e);
        }
    }

    public static SharedPreferences getPreferences() {
        if (disabled) return null;
        if (encryptedPrefs == null) {
            synchronized (SessionManager.class) {
                // The re-check under the lock keeps two threads from building two instances.
                if (encryptedPrefs == null && !disabled) {
                    Context ctx = ZalretoApp.appContext;
                    try {
                        final MasterKey.Builder tinkBuilder = new MasterKey.Builder(ctx);
                        tinkBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
                        encryptedPrefs = EncryptedSharedPreferences.create(ctx, "zalreto_session_encrypted", tinkBuilder.build(),
                                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
                    } catch (Throwable e) {
                        // 密钥库不可用（极少数设备/系统级故障）：记下永久失败标志，
                        // 后续调用直接走内存、不再重试密钥库，避免每次登录都卡顿。
                        // 不写入明文交换文件。
                        Log.e("ZalretoSession", "加密会话存储初始化失败，降级为内存会话（不落盘明文），本次需重新登录", e);
                        // Once this runs, every later call returns null at the first line without
                        // touching the keystore.
                        resetSession(ctx);
                        return null;
                    }
                    if (encryptedPrefs != null) {
                        migrateLegacySession(ctx);
                    }
                }
            }
        }
        return encryptedPrefs;
    }

    public static String getSessionString(String key) {
        SharedPreferences p = getPreferences();
        if (p == null) {
            synchronized (SessionManager.class) {
                String value = memoryStore.get(key);
                return value == null ? "" : value;
            }
        }
        return p.getString(key, "");
    }

    public static void saveSession(String token, String username, String nickname, String role, long userId) {
        putSessionString("token", token);
        putSessionString("username", username);
        putSessionString("nickname", nickname);
        putSessionString("role", role);
        // user_id is written as a long when encrypted storage is available, or in memory as
        // decimal text, the form getUserId parses back.
        SharedPreferences p = getPreferences();
        if (p == null) {
            synchronized (SessionManager.class) {
                memoryStore.put("user_id", Long.toString(userId));
            }
            return;
        }
        p.edit().putLong("user_id", userId).apply();
    }

    public static void putSessionString(String key, String value) {
        // Null becomes "" so a stored value is never null.
        if (value == null) value = "";
        SharedPreferences p = getPreferences();
        if (p == null) {
            synchronized (SessionManager.class) {
                memoryStore.put(key, value);
            }
            return;
        }
        p.edit().putString(key, value).apply();
    }

    /**
     * 登出时清空加密存储与内存会话。
     */
    public static void clearEncryptedSession() {
        SharedPreferences p = getPreferences();
        if (p != null) {
            p.edit().clear().apply();
        }
        // The memory map is cleared even when encrypted storage is in use, so no stale fallback
        // values survive logout.
        synchronized (SessionManager.class) {
            memoryStore.clear();
        }
    }

    /**
     * 加密存储初始化失败时调用：
     *  - 置 disabled=true，后续所有 getPreferences() 立即返回 null（走内存），避免反复重试密钥库；
     *  - 同时清掉 zalreto_session_encrypted（密文）和 zalreto_session（明文）两个会话文件。
     */
    public static void resetSession(Context ctx) {
        // 置内存降级标志并失效已初始化的实例，后续所有读写走内存分支。
        disabled = true;
        encryptedPrefs = null;
        // Forced true so migrateLegacySession never reads the plaintext file after a reset.
        migrated = true;
        synchronized (SessionManager.class) {
            memoryStore.clear();
        }
        // 把磁盘上的会话文件一并清掉（幂等，不存在也不报错）。
        try {
            // The encrypted file is cleared as well, even though it can no longer be read, so no
            // session stays on disk. Failures are only logged.
            ctx.getSharedPreferences("zalreto_session_encrypted", Context.MODE_PRIVATE).edit().clear().apply();
            ctx.getSharedPreferences(SESSION_LEGACY, Context.MODE_PRIVATE).edit().clear().apply();
        } catch (Throwable t) {
            Log.w("ZalretoSession", "清除历史明文会话失败，用户仍可重新登录", t);
        }
    }


}
