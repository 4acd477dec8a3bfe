/*
 * Runs on the UI thread with the VersionInfo that VersionCheckTask fetched. It trims the reported
 * version, ignores it when null or blank, and opens the owner's update dialog only when
 * compareVersion returns a positive value.
 */
package app.callbacks;

import android.text.TextUtils;
import android.util.Log;

import com.zalreto.zalreto.net.Models;

/**
 * 应用更新检查结果展示到 UI
 */
public final class VersionCheckUiTask implements Runnable {
    public final VersionCheckTask owner;
    public final Models.VersionInfo info;

    public VersionCheckUiTask(VersionCheckTask owner, Models.VersionInfo info) {
        this.owner = owner;
        this.info = info;
    }

    @Override
    public void run() {
        try {
            // A null version becomes "", so the single isEmpty check covers both null and blank
            // input.
            String latest = info.latestVersion == null ? "" : info.latestVersion.trim();
            if (TextUtils.isEmpty(latest)) {
                return;
            }
            // 只在服务端版本更高时提示更新
            if (UpdateManager.compareVersion(latest) > 0) {
                owner.updater.showUpdateDialog(latest, info.updateUrl, info.updateSha256);
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so a malformed response never escapes run() on
            // the UI thread.
            Log.w("UpdateManager", "checkVersion ui error", e);
        } catch (Error e) {
            // 记录后中止本次 UI 更新
            Log.e("UpdateManager", "checkVersion ui aborted by Error", e);
        }
    }
}
