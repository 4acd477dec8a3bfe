/*
 * Positive-button handler of the update dialog. It uses the given URL, or updater.defaultUpdateUrl
 * when that is empty, and turns the expected SHA-256 into a trimmed non-null string. It rejects
 * non-HTTPS URLs with a toast. Otherwise it either starts the download or, on API 26 and above
 * without install permission, stores the pending URL and hash on the UpdateManager and asks the
 * user to grant the permission. The permission dialog's button and cancel listeners continue from
 * there with the stored values.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * 更新弹窗「立即更新」：HTTPS 校验 + 安装权限判定，满足条件才开始下载
 */
public final class UpdateInstallClickListener implements DialogInterface.OnClickListener {
    public final UpdateManager updater;
    public final String url;
    public final String sha256;

    public UpdateInstallClickListener(UpdateManager updater, String url, String sha256) {
        this.updater = updater;
        this.url = url;
        this.sha256 = sha256;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 只允许 HTTPS 更新地址
        String url = this.url;
        if (TextUtils.isEmpty(url)) {
            url = this.updater.defaultUpdateUrl;
        }
        // A null hash becomes "", so startDownload and pendingSha256 always get a string.
        String expectedSha256 = this.sha256 == null ? "" : this.sha256.trim();
        if (!url.regionMatches(true, 0, "https://", 0, "https://".length())) {
            Toast.makeText(this.updater.activity,
                    "更新地址不是 HTTPS，已拒绝下载以保护更新包安全", Toast.LENGTH_LONG).show();
            return;
        }
        // canRequestPackageInstalls exists from API 26; below that the download starts with no
        // permission check.
        if (Build.VERSION.SDK_INT >= 26
                && !this.updater.activity.getPackageManager().canRequestPackageInstalls()) {
            // 记下待下载的地址和校验值，再请求安装权限
            this.updater.pendingUrl = url;
            this.updater.pendingSha256 = expectedSha256;
            new AlertDialog.Builder(this.updater.activity)
                    .setTitle("需要安装权限")
                    .setMessage("自动安装新版本需要开启“安装未知应用”权限，是否前往开启？")
                    .setCancelable(true)
                    .setPositiveButton("去开启", new SettingsDialogClickListener(1, this.updater))
                    .setNegativeButton("取消", new SettingsDialogClickListener(0, this.updater))
                    .setOnCancelListener(new SettingsDialogCancelListener(this.updater))
                    .show()
                    .getButton(DialogInterface.BUTTON_POSITIVE)
                    .requestFocus();
        } else {
            // Reached when the permission is already granted or the API level needs no check.
            this.updater.startDownload(url, expectedSha256);
        }
    }
}
