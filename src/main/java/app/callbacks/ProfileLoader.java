/*
 * Fetches the user profile on a worker thread and hands it to ProfileApplier on the UI thread. On
 * failure it posts ResultDispatchTask 17 with the exception.
 */
package app.callbacks;

import android.app.Activity;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.HomeActivity;

/**
 * 供 HomeActivity 在后台读取服务端资料信息并回到主线程应用的加载类
 */
public final class ProfileLoader implements Runnable {
	public final HomeActivity activity;
	public ProfileLoader(HomeActivity a) { activity = a; }
	@Override
	public final void run() {
		Activity a = activity;
		try {
			Models.UserProfile profile = ZalretoClient.getInstance().profileGet();
			a.runOnUiThread(new ProfileApplier(this, profile));
		} catch (ZalretoException e) {
			a.runOnUiThread(new ResultDispatchTask(17, this, e));
		}
	}
}
