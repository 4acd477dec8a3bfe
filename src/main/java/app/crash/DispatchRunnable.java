/*
 * Runs one of many small UI or state actions chosen by an integer code, with target holding the
 * object that action needs. This lets a single Runnable type be posted to handlers or run on the
 * UI thread for many callers. Each case casts target to the type it expects, so a caller must pair
 * each code with a matching target or the cast throws ClassCastException. Any code without its own
 * case falls to the default, which drives the reset-password countdown by reposting itself once a
 * second.
 */
package app.crash;

import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.zalreto.R;
import com.zalreto.zalreto.ZalretoApp;
import com.zalreto.zalreto.floatball.FloatBallService;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.HomeActivity;
import com.zalreto.zalreto.ui.NoticesActivity;
import com.zalreto.zalreto.ui.ResetPasswordActivity;

import app.events.BackgroundJob;

import app.callbacks.NoticesLoader;
import app.callbacks.NoticeReadTask;
import app.callbacks.ResultDispatchTask;
import app.callbacks.NoticeReadTask2;
import app.callbacks.NoticesUpdateTask;
import app.callbacks.NoticeDeleteTask;
import app.callbacks.AvatarUploadTask;
import app.callbacks.SyncTask;
import app.callbacks.ProfileLoadTask2;
import app.callbacks.HomeLoadAllTask;
import app.callbacks.ErrorToastTask;
import app.callbacks.HomeProfileLoadTask;
import app.callbacks.NoticeDeleteTask2;

public final class DispatchRunnable implements Runnable {
	/**
	 * Selects the case in run: 0 to 14 are explicit, and any other value runs the countdown.
	 */
	public final int action;
	public final Object target;

	public DispatchRunnable(int action, Object target) {
		this.action = action;
		this.target = target;
	}

	@Override
	public final void run() {
		switch (action) {
		case 0:
			// Clears the safe-mode flag along with the crash count and timestamp, so a launch that
			// gets this far ends safe mode and resets the crash streak.
			CrashHandler.clearSafeMode(ZalretoApp.appContext);
			Log.i("ZalretoApp", "本次启动未再崩溃，已解除安全模式");
			return;
		case 1:
			// A duration of 0 is Toast.LENGTH_SHORT.
			Toast.makeText(((FloatBallService) ((BackgroundJob) target).owner), R.string.float_ball_saved, 0).show();
			return;
		case 2:
			// Failures are logged instead of thrown, so a problem stopping the spinners cannot
			// crash the app.
			try {
				final HomeActivity home = ((SyncTask) target).activity;
				home.notesRefresh.setRefreshing(false);
				home.todosRefresh.setRefreshing(false);
			} catch (final Exception e) {
				Log.e("HomeActivity", "stop refresh indicator error", e);
			}
			return;
		case 3:
			try {
				final HomeActivity home = ((HomeLoadAllTask) target).activity;
				Toast.makeText(home, "数据加载失败，请重新进入应用", Toast.LENGTH_LONG).show();
			} catch (final Exception e) {
				Log.e("HomeActivity", "show load error toast error", e);
			}
			return;
		case 4: {
			// Checks the view for null before writing the placeholder; case 12 writes the same
			// placeholder without that check.
			final TextView view = (TextView) ((HomeProfileLoadTask) target).activity.findViewById(R.id.tvStatNotes);
			if (view != null) {
				view.setText("--");
			}
			return;
		}
		case 5:
			Toast.makeText(((HomeActivity) ((ResultDispatchTask) target).target), R.string.profile_avatar_uploaded, 0)
					.show();
			return;
		case 6:
			((NoticeDeleteTask2) target).activity.loadStarted = false;
			return;
		case 7:
			((NoticesLoader) target).activity.loadStarted = false;
			return;
		case 8:
			((NoticeReadTask) target).activity.loadStarted = false;
			return;
		case 9:
			((NoticeReadTask2) target).activity.loadStarted = false;
			return;
		case 10:
			try {
				// 无论成功与否，最后都在主线程执行收尾回调
				ZalretoClient.getInstance().noticeReadAll();
				ZalretoClient.getInstance().todoNoticeReadAll();
				((NoticesActivity) target).runOnUiThread(new NoticesUpdateTask(this, 0));
			} catch (final ZalretoException e) {
				((NoticesActivity) target).runOnUiThread(new ErrorToastTask(5, this, e));
			} finally {
				((NoticesActivity) target).runOnUiThread(new NoticesUpdateTask(this, 1));
			}
			return;
		case 11:
			((NoticeDeleteTask) target).activity.loadStarted = false;
			return;
		case 12:
			((TextView) ((ProfileLoadTask2) target).activity.findViewById(R.id.tvStatNotes)).setText("--");
			return;
		case 13:
			Toast.makeText(((AvatarUploadTask) target).activity, R.string.profile_avatar_uploaded, 0).show();
			return;
		case 14:
			// Confirms that the code was sent, sets a 60-second countdown and posts
			// countdownTicker on mainHandler to start the ticking.
			Toast.makeText(((ResetPasswordActivity) ((ErrorToastTask) target).target), "验证码已发送到邮箱",
					Toast.LENGTH_SHORT).show();
			((ResetPasswordActivity) ((ErrorToastTask) target).target).countdownSeconds = 60;
			((ResetPasswordActivity) ((ErrorToastTask) target).target).mainHandler
					.post(((ResetPasswordActivity) ((ErrorToastTask) target).target).countdownTicker);
			return;
		default:
			// Example: from countdownSeconds 60, the button shows "60s 后重试", the count drops to
			// 59, and this runnable reposts itself after 1000 ms. At 1 the label shows "1s", the
			// count drops to 0, and the next run re-enables the button, restores its label and
			// clears resetting without reposting, which ends the loop.
			if (((ResetPasswordActivity) target).countdownSeconds <= 0) {
				((ResetPasswordActivity) target).resetting = false;
				((ResetPasswordActivity) target).getCodeButton.setEnabled(true);
				((ResetPasswordActivity) target).getCodeButton
						.setText(((ResetPasswordActivity) target).getString(R.string.reset_get_code));
			} else {
				((ResetPasswordActivity) target).getCodeButton
						.setText(((ResetPasswordActivity) target).countdownSeconds + "s 后重试");
				((ResetPasswordActivity) target).countdownSeconds--;
				((ResetPasswordActivity) target).mainHandler.postDelayed(this, 1000);
			}
			return;
		}
	}
}
