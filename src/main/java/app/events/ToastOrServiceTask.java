/*
 * A small task with two uses. Mode 0 reports a failed note save from BackgroundJob mode 0 as a
 * long toast, with context being that job and payload its exception. Any other mode restarts
 * FloatBallService with the given intent.
 */
package app.events;

import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import app.overlay.MiscUtil;
import com.zalreto.zalreto.R;
import com.zalreto.zalreto.floatball.FloatBallService;
import com.zalreto.zalreto.net.ZalretoException;

public final class ToastOrServiceTask implements Runnable {

	public final int mode;
	public final Object context;
	public final Object payload;

	public ToastOrServiceTask(int mode, Object context, Object payload) {
		this.mode = mode;
		this.context = context;
		this.payload = payload;
	}

	@Override
	public final void run() {
		switch (mode) {
		case 0: {
			BackgroundJob job = (BackgroundJob) context;
			FloatBallService service = (FloatBallService) job.owner;
			ZalretoException e = (ZalretoException) payload;
			Toast.makeText(service, service.getString(R.string.float_ball_save_failed, e.getMessage()), Toast.LENGTH_LONG).show();
			break;
		}
		default: {
			FloatBallService service = (FloatBallService) context;
			Intent floatIntent = (Intent) payload;
			// The restart happens only while the ball is still enabled and overlay permission is
			// held; any failure to start is swallowed.
			if (!MiscUtil.isFloatBallEnabled(service)) return;
			if (!Settings.canDrawOverlays(service)) return;
			try {
				service.startService(floatIntent);
			} catch (Throwable ignored) {
			}
			break;
		}
		}

	}

}
