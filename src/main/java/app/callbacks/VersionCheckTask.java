/*
 * Fetches VersionInfo on a background thread and posts it to VersionCheckUiTask through the
 * UpdateManager's activity. A ZalretoException ends the check without a log entry or message. Any
 * other Exception or Error is logged, so no throwable escapes the thread.
 */
package app.callbacks;

import android.util.Log;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;

/**
 * 应用更新检查：取服务端版本信息，交给 UI 线程比对
 */
public final class VersionCheckTask implements Runnable {
    public final UpdateManager updater;

    public VersionCheckTask(UpdateManager updater) {
        this.updater = updater;
    }

    @Override
    public void run() {
        try {
            Models.VersionInfo info = ZalretoClient.getInstance().versionCheck();
            updater.activity.runOnUiThread(new VersionCheckUiTask(this, info));
        } catch (ZalretoException e) {
            // 静默失败，不提示
        } catch (Exception e) {
            Log.w("UpdateManager", "checkVersion unexpected error", e);
        } catch (Error e) {
            Log.e("UpdateManager", "checkVersion aborted by Error", e);
        }
    }
}
