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

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.ZalretoApp;
import com.zalreto.zalreto.ui.HomeActivity;
import com.zalreto.zalreto.ui.ResetPasswordActivity;

import app.callbacks.ResultDispatchTask;
import app.callbacks.ErrorToastTask;
import app.callbacks.HomeProfileLoadTask;

public final class DispatchRunnable implements Runnable {
	/**
	 * Selects the case in run: 0, 4, 5 and 14 are explicit, and any other value runs the countdown.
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
			Toast.makeText(((HomeActivity) ((ResultDispatchTask) target).target), R.string.profile_avatar_uploaded, Toast.LENGTH_SHORT)
					.show();
			return;
		case 14:
			// Confirms that the code was sent, sets a 60-second countdown and posts
			// countdownTick on mainHandler to start the ticking.
			Toast.makeText(((ResetPasswordActivity) ((ErrorToastTask) target).target), "验证码已发送到邮箱",
					Toast.LENGTH_SHORT).show();
			((ResetPasswordActivity) ((ErrorToastTask) target).target).countdown = 60;
			((ResetPasswordActivity) ((ErrorToastTask) target).target).mainHandler
					.post(((ResetPasswordActivity) ((ErrorToastTask) target).target).countdownTick);
			return;
		default:
			// Example: from countdown 60, the button shows "60s 后重试", the count drops to
			// 59, and this runnable reposts itself after 1000 ms. At 1 the label shows "1s", the
			// count drops to 0, and the next run re-enables the button, restores its label and
			// clears resetting without reposting, which ends the loop.
			if (((ResetPasswordActivity) target).countdown <= 0) {
				((ResetPasswordActivity) target).resetting = false;
				((ResetPasswordActivity) target).getCodeButton.setEnabled(true);
				((ResetPasswordActivity) target).getCodeButton
						.setText(((ResetPasswordActivity) target).getString(R.string.reset_get_code));
			} else {
				((ResetPasswordActivity) target).getCodeButton
						.setText(((ResetPasswordActivity) target).countdown + "s 后重试");
				((ResetPasswordActivity) target).countdown--;
				((ResetPasswordActivity) target).mainHandler.postDelayed(this, 1000);
			}
			return;
		}
	}
}
