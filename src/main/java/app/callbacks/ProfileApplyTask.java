/*
 * UI-thread success step of ProfileRefreshTask: shows the loaded profile, rewrites the stored
 * session with its fields while keeping the current token, then re-applies role-based visibility.
 */
package app.callbacks;

import android.text.TextUtils;
import android.widget.TextView;

import app.theme.SessionManager;
import com.zalreto.zalreto.net.Models;

/**
 * 资料加载成功：刷新昵称、用户名，更新本地会话并刷新页面
 */
public final class ProfileApplyTask implements Runnable {
    public final ProfileRefreshTask owner;
    public final Models.UserProfile profile;

    public ProfileApplyTask(ProfileRefreshTask owner, Models.UserProfile profile) {
        this.owner = owner;
        this.profile = profile;
    }

    @Override
    public void run() {
        TextView nameView = owner.activity.nameView;
        // A null or empty nickname falls back to the username: nickname "" with username "u1"
        // displays "u1".
        nameView.setText(
                TextUtils.isEmpty(profile.nickname) ? profile.username : profile.nickname);
        owner.activity.idView.setText(profile.username);
        // The token is read back from the current session, so only the profile fields change.
        SessionManager.saveSession(SessionManager.getSessionString("token"),
                profile.username,
                profile.nickname,
                profile.role,
                profile.userId);
        // Called only after the session has been rewritten with profile.role.
        owner.activity.applyRoleVisibility();
    }
}
