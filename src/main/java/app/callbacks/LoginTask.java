/*
 * Runs a login off the UI thread and reports back to MainActivity through runOnUiThread. It signs
 * in through the shared client, fetches the current user's profile, stores the session and clears
 * the cached avatar. Server errors, other exceptions and Errors each post a different task. The
 * finally block always posts LoginUiTask in mode 1, so that step runs after success as well as
 * after any failure.
 */
package app.callbacks;

import android.text.TextUtils;
import android.util.Log;

import app.overlay.MiscUtil;
import app.theme.SessionManager;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.MainActivity;
import app.events.BackgroundJob;

public final class LoginTask implements Runnable {
    public final String username, password;
    public final MainActivity activity;
    public LoginTask(MainActivity activity, String username, String password) {
        this.activity = activity;
        this.username = username; this.password = password;
    }

    @Override public void run() {
        try {
            // The returned token is what saveSession stores below; if login throws, no profile
            // fetch or session save happens.
            String token = ZalretoClient.getInstance().login(username, password);
            // 登录后立即拉一次用户信息，取不到时用空资料代替
            Models.UserProfile me = ZalretoClient.getInstance().getCurrentUser();
            if (me == null) {
                me = new Models.UserProfile();
            }
            String nick = me.nickname;
            String uname = me.username;
            // The server's username wins when it is non-empty. Otherwise the typed name is kept,
            // as happens with the empty fallback profile above.
            SessionManager.saveSession(token, !TextUtils.isEmpty(uname) ? uname : username, nick, me.role, me.userId);
            MiscUtil.clearAvatar();
            activity.runOnUiThread(new LoginUiTask(this, 0));
        } catch (ZalretoException e) {
            activity.runOnUiThread(new ResultDispatchTask(27, this, e));
        } catch (Exception e) {
            Log.w("MainActivity", "login unexpected error", e);
            final String msg = e.getMessage();
            final String simpleName = e.getClass().getSimpleName();
            activity.runOnUiThread(new BackgroundJob(this, msg, simpleName, 6));
        } catch (Error e) {
            // Error 只记录日志
            Log.e("MainActivity", "login aborted by Error", e);
        } finally {
            // 兜底：无论如何都在 UI 线程执行收尾
            activity.runOnUiThread(new LoginUiTask(this, 1));
        }
    }
}
