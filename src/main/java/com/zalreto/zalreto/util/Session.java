/*
 * Holds the login token, username and nickname in one lazily built SharedPreferences. It is an
 * EncryptedSharedPreferences when the master key and file can be set up, and otherwise a plain
 * private file under the same name. Every accessor goes through prefs(), so setup and the one-time
 * move of values from the legacy plain file finish before any read or write. Login state is simply
 * a non-empty token.
 */
package com.zalreto.zalreto.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.zalreto.zalreto.ZalretoApp;

/**
 * 登录 Token + 当前账号 username + 昵称。
 *
 * <p>使用 EncryptedSharedPreferences（AES256-GCM），Token 在磁盘上加密；初始化失败时降级为私有明文存储。
 * <p>检测到旧版明文 SharedPreferences 时自动迁移，迁移完成后清空明文存储。
 */
public final class Session {

    private static final String TAG = "ZalretoSession";
    private static final String PREFS = "zalreto_session_encrypted";
    private static final String LEGACY_PREFS = "zalreto_session";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_NICKNAME = "nickname";

    /**
     * volatile so the double-checked locking in prefs() never hands another thread a
     * half-published reference.
     */
    private static volatile SharedPreferences _prefs;
    /**
     * Set on the first migration attempt so migration runs at most once per process.
     */
    private static volatile boolean _migrated;

    private Session() {
    }

    private static SharedPreferences prefs() {
        if (_prefs == null) {
            synchronized (Session.class) {
                if (_prefs == null) {
                    Context ctx = ZalretoApp.getContext();
                    try {
                        MasterKey masterKey = new MasterKey.Builder(ctx)
                                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                                .build();

                        _prefs = EncryptedSharedPreferences.create(
                                ctx,
                                PREFS,
                                masterKey,
                                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                        );
                    } catch (Throwable e) {
                        Log.w(TAG, "加密会话存储初始化失败，降级为私有明文存储", e);
                        // The fallback keeps the encrypted store's file name, so later reads of
                        // the same keys go to this plain file instead.
                        _prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                    }
                    // Runs inside the lock after _prefs is assigned, because the migration reads
                    // and writes _prefs directly.
                    migrateLegacyIfNeeded(ctx);
                }
            }
        }
        return _prefs;
    }

    /**
     * 旧版本明文会话 → 加密存储的一次性迁移。
     * 如果检测到旧数据存在，将数据复制到新存储，然后清空明文存储。
     */
    private static void migrateLegacyIfNeeded(Context ctx) {
        if (_migrated) return;
        // Set before the work, so a migration that fails is not retried until the process
        // restarts.
        _migrated = true;
        try {
            SharedPreferences legacy = ctx.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE);
            // Legacy data counts only when it has a token; otherwise the legacy file is left as it
            // is.
            if (!legacy.contains(KEY_TOKEN)) return;

            // A token already in the new store wins, and the legacy values are discarded without
            // being copied.
            if (!_prefs.contains(KEY_TOKEN)) {
                String token = legacy.getString(KEY_TOKEN, "");
                String username = legacy.getString(KEY_USERNAME, "");
                String nickname = legacy.getString(KEY_NICKNAME, "");
                _prefs.edit()
                        .putString(KEY_TOKEN, token)
                        .putString(KEY_USERNAME, username)
                        .putString(KEY_NICKNAME, nickname)
                        .apply();
            }
            // The legacy file is cleared whether or not its values were copied.
            legacy.edit().clear().apply();
        } catch (Exception e) {
            Log.w(TAG, "迁移旧会话失败，用户需重新登录一次", e);
        }
    }

    public static void saveLogin(String token, String username, String nickname) {
        // Nulls are stored as empty strings, so the getters never return null and a null token
        // reads as logged out.
        prefs().edit()
                .putString(KEY_TOKEN, token == null ? "" : token)
                .putString(KEY_USERNAME, username == null ? "" : username)
                .putString(KEY_NICKNAME, nickname == null ? "" : nickname)
                .apply();
    }

    public static String getToken() {
        return prefs().getString(KEY_TOKEN, "");
    }

    public static String getUsername() {
        return prefs().getString(KEY_USERNAME, "");
    }

    public static String getNickname() {
        return prefs().getString(KEY_NICKNAME, "");
    }

    public static boolean isLoggedIn() {
        return !getToken().isEmpty();
    }

    public static void clear() {
        // Removes all three keys, including username and nickname; the legacy file is not touched
        // here.
        prefs().edit().clear().apply();
    }
}
