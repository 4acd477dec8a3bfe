/*
 * Checks a saved login token off the UI thread and reports the outcome back on it. The token is
 * installed on the shared ZalretoClient and the profile is fetched. A profile refreshes the saved
 * session and posts LoginResultTask mode 0. A ZalretoException with a non-negative code wipes the
 * stored session and token and posts mode 1. A negative code goes to ResultDispatchTask, and any
 * other exception goes to BackgroundJob. Mode 2 is always posted last, whatever happened.
 */
package app.callbacks;

import android.app.Activity;
import android.text.TextUtils;

import app.events.BackgroundJob;
import app.theme.SessionManager;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.MainActivity;

/** 自动登录任务：线程中恢复会话并进入首页 */
public final class AutoLoginTask implements Runnable {
    public final MainActivity activity;
    public final String token;

    public AutoLoginTask(MainActivity activity, String token) {
        this.activity = activity;
        this.token = token;
    }

    @Override
    public final void run() {
        try {
            // The token is set on the shared client instance before profileGet is called on that
            // same instance.
            ZalretoClient.getInstance().setToken(token);
            Models.UserProfile profile = ZalretoClient.getInstance().profileGet();
            if (profile == null) {
                // A missing profile is treated as a failure with code 0, so it takes the
                // session-clearing branch below, because 0 >= 0.
                throw new ZalretoException("会话校验失败，请重新登录", 0);
            }
            // An empty or null username from the server falls back to the username already stored
            // in the session.
            String username = TextUtils.isEmpty(profile.username)
                    ? SessionManager.getSessionString("username") : profile.username;
            SessionManager.saveSession(token, username,
                    profile.nickname, profile.role, profile.userId);
            activity.runOnUiThread(new LoginResultTask(this, 0));
        } catch (ZalretoException e) {
            // Only non-negative codes wipe the stored session. Negative codes keep it and hand the
            // exception to ResultDispatchTask instead.
            if (e.getCode() >= 0) {
                try {
                    SessionManager.clearEncryptedSession();
                    ZalretoClient.getInstance().setToken("");
                } catch (Exception clearError) {
                    android.util.Log.e("MainActivity", "clear session error", clearError);
                }
                activity.runOnUiThread(new LoginResultTask(this, 1));
            } else {
                activity.runOnUiThread(new ResultDispatchTask(26, this, e));
            }
        } catch (Exception e) {
            android.util.Log.w("MainActivity", "auto-login unexpected error", e);
            String msg = e.getMessage();
            activity.runOnUiThread(new BackgroundJob(this, msg, e.getClass().getSimpleName(), 5));
        } catch (Error e) {
            android.util.Log.e("MainActivity", "auto-login aborted by Error", e);
        } finally {
            // Runs on every path, so after a success the UI thread gets mode 0 and then mode 2, in
            // that order.
            activity.runOnUiThread(new LoginResultTask(this, 2));
        }
    }
}
