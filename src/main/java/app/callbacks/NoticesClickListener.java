/*
 * Handles clicks on the notices screen: action 0 closes it, and any other action starts a
 * background load through DispatchRunnable 10.
 */
package app.callbacks;

import android.view.View;

import app.crash.DispatchRunnable;
import com.zalreto.zalreto.ui.NoticesActivity;

/**
 * 通知中心页面的点击监听器
 */
public final class NoticesClickListener implements View.OnClickListener {
	public final int action;
	public final NoticesActivity activity;
	public NoticesClickListener(NoticesActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}
	@Override
	public final void onClick(View view) {
		switch (action) {
		case 0:
			activity.finish();
			return;
		default:
			// loadStarted is set on the UI thread before the thread starts, so repeated taps
			// cannot start a second load.
			if (!activity.loadStarted) {
				activity.loadStarted = true;
				new Thread(new DispatchRunnable(10, activity)).start();
			}
			return;
		}
	}
}
