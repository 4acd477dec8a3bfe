/*
 * On the UI thread, shows a profile fetched by ProfileLoader, stores it in the session, then
 * updates which admin controls are visible.
 */
package app.callbacks;

import android.text.TextUtils;
import android.widget.TextView;

import app.theme.SessionManager;
import com.zalreto.zalreto.net.Models;

/**
 * 供 ProfileLoader 拉取信息后在主UI线程应用和存盘的任务类
 */
public final class ProfileApplier implements Runnable {
	public final ProfileLoader loader;
	public final Models.UserProfile profile;

	public ProfileApplier(ProfileLoader loader, Models.UserProfile profile) {
		this.loader = loader;
		this.profile = profile;
	}

	@Override
	public final void run() {
		ProfileLoader loader = this.loader;
		TextView nameView = loader.activity.userNameText;
		Models.UserProfile profile = this.profile;
		// The nickname wins when it is non-empty and the username is the fallback, e.g. an empty
		// nickname with username user1 shows user1.
		String display = TextUtils.isEmpty(profile.nickname) ? profile.username : profile.nickname;
		nameView.setText(display);
		loader.activity.userIdText.setText(profile.username);
		// Reuses the token already in the session and overwrites the user fields with the fetched
		// ones, before the admin visibility update runs.
		SessionManager.saveSession(SessionManager.getSessionString("token"), profile.username, profile.nickname, profile.role, profile.userId);
		loader.activity.updateAdminVisibility();
	}
}
