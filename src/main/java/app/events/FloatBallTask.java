/*
 * Runs one float-ball job, picked by action: 0 forces the soft keyboard up for the note field, 1
 * advances the ball's hue animation and reschedules itself, and any other value clears the crash
 * handler's restart count.
 */
package app.events;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.crash.CrashHandler;
import com.zalreto.zalreto.R;
import com.zalreto.zalreto.floatball.FloatBallService;

public final class FloatBallTask implements Runnable {

	public final int action;
	public final FloatBallService service;

	public FloatBallTask(FloatBallService service, int action) {
		this.action = action;
		this.service = service;
	}

	@Override
	public final void run() {
		FloatBallService s = service;
		switch (action) {
		case 0: {
			InputMethodManager imm = (InputMethodManager) s.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(s.etNoteContent, InputMethodManager.SHOW_FORCED);
			}
			break;
		}
		case 1: {
			View ball = s.ballView;
			if (ball != null) {
				// Hue grows by 2 degrees every 33 ms and wraps, so 359 becomes 1; the loop stops
				// once ballView is null.
				s.ballHue += 2f;
				if (s.ballHue >= 360f) {
					s.ballHue -= 360f;
				}
				View gradientView = ball.findViewById(R.id.ballGradientView);
				if (gradientView != null) {
					gradientView.setBackground(s.buildBallGradient(s.ballHue));
				}
				s.colorHandler.postDelayed(this, 33);
			}
			break;
		}
		default: {
			CrashHandler.resetRestartAttempts(s);
			break;
		}
		}
	}
}
