/*
 * Runs the in-app update flow for one Activity. compareVersion ranks a server version against the
 * built-in client version, showUpdateDialog offers the update, and startDownload queues the APK
 * with the system DownloadManager. startDownload stores downloadedFile, pendingSha256 and
 * downloadId on this instance and registers downloadReceiver once, so they are in place when a
 * completion broadcast arrives. verifyAndInstall checks the SHA-256 and then the signing
 * certificate before installApk opens the system installer. A step that cannot go on falls back to
 * openInBrowser, and a failed check goes through deleteApkAndNotify, which removes the file and
 * resets the pending state.
 */
package app.callbacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.events.EventReceiver;
import com.zalreto.zalreto.update.UpdateVerifier;

import java.io.File;
import java.util.Locale;

public final class UpdateManager {
    private static final String TAG = "UpdateManager";

    public final Activity activity;
    public final String defaultUpdateUrl;
    /**
     * -1 means no download has been queued yet; startDownload overwrites it with the id returned
     * by enqueue.
     */
    public long downloadId = -1;
    public File downloadedFile;
    public String updateVersion;
    /**
     * Set by startDownload just before enqueue and reset to empty by deleteApkAndNotify.
     */
    public String pendingSha256 = "";          // 下载完成后用于 SHA-256 完整性校验，空串表示未下发
    /**
     * Stops downloadReceiver from being registered a second time when startDownload is called
     * again; nothing in this class sets it back to false.
     */
    public boolean receiverRegistered = false;
    public String lastMessage = "";
    public String pendingUrl;

    /**
     * Registered for download-complete broadcasts in startDownload and given this manager
     * instance.
     */
    public final EventReceiver downloadReceiver = new EventReceiver(1, this);

    public UpdateManager(Activity activity) {
        this.activity = activity;
        defaultUpdateUrl = "https://updates.example/uploads/app-latest.apk";
    }

    // === 核心检查逻辑 ===
    private static String getCurrentVersion() {
        return "2.2.90";
    }

    /**
     * Splits both versions on dots and compares them part by part as integers, counting missing
     * parts as 0. Returns positive when the server is newer, negative when it is older and 0 when
     * they are equal. Example: server "2.3" against client "2.2.90" compares 2 with 2, then 3 with
     * 2, and returns 1 without reaching 90. serverVersion must not be null.
     */
    public static int compareVersion(String serverVersion) {
        String clientVersion = getCurrentVersion();
        String[] serverParts = serverVersion.split("\\.");
        String[] clientParts = clientVersion.split("\\.");
        int maxLen = Math.max(serverParts.length, clientParts.length);
        for (int i = 0; i < maxLen; i++) {
            int s = i < serverParts.length ? safeParseInt(serverParts[i]) : 0;
            int c = i < clientParts.length ? safeParseInt(clientParts[i]) : 0;
            if (s != c) {
                return Integer.compare(s, c);
            }
        }
        return 0;
    }

    /**
     * Trims before parsing, so " 3" counts as 3; any part that does not parse, including the empty
     * part in "2..1", counts as 0.
     */
    private static int safeParseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public final void showUpdateDialog(String version, String updateUrl, String sha256) {
        // Showing an AlertDialog on a finishing or destroyed activity would fail, so the offer is
        // dropped without notice.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // A null or empty updateUrl falls back to defaultUpdateUrl.
        String url = TextUtils.isEmpty(updateUrl) ? defaultUpdateUrl : updateUrl;
        String expectedSha256 = sha256 == null ? "" : sha256.trim();
        // Only the positive button continues, through UpdateInstallClickListener with the URL and
        // the trimmed hash; the negative button and cancelling do nothing.
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本")
                .setMessage("发现新版本 " + version + "，需要更新")
                .setCancelable(true)
                .setPositiveButton("去更新", new UpdateInstallClickListener(this, url, expectedSha256))
                .setNegativeButton("稍后", null)
                .show();
    }

    public final void startDownload(String url, String expectedSha256) {
        if (TextUtils.isEmpty(url)) {
            url = defaultUpdateUrl;
        }

        // 1. 强制要求 HTTPS，拒绝明文 HTTP 下载 APK（区分大小写无关）
        if (!url.regionMatches(true, 0, "https://", 0, "https://".length())) {
            Toast.makeText(activity, "更新地址不是 HTTPS，已拒绝下载以保护更新包安全", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            Uri downloadUri = Uri.parse(url);
            // 2. 用路径判断 .apk，避免 query 中无关的 .apk 子串造成误判（如 /file.apk.html?x=.apk）
            String path = downloadUri.getPath();
            // The check runs on the lower-cased URL path, so ".APK" passes too; a link whose path
            // is not an APK goes to the browser instead of DownloadManager.
            boolean isApk = path != null && path.toLowerCase(Locale.ROOT).endsWith(".apk");
            if (!isApk) {
                Toast.makeText(activity, "更新地址非 APK 直链，已改用浏览器打开", Toast.LENGTH_LONG).show();
                openInBrowser(url);
                return;
            }

            String fileName = "Zalreto-update.apk";
            if (path.endsWith(".apk")) {
                // The file name is the last path segment, e.g. "/dl/app-2.apk" gives "app-2.apk".
                fileName = path.substring(path.lastIndexOf('/') + 1);
            }
            
            // Uses app-specific external storage, which returns null when that storage is not
            // available.
            File downloadPath = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (downloadPath == null) {
                Toast.makeText(activity, "无法获取下载目录，已改用浏览器打开", Toast.LENGTH_LONG).show();
                openInBrowser(url);
                return;
            }
            File file = new File(downloadPath, fileName);

            // An older file with the same name is removed first so the new download does not
            // collide with it at the destination.
            if (file.exists()) {
                file.delete();
            }

            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
            request.setTitle("懒笔记新版本下载中");
            request.setDescription(fileName);
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationUri(Uri.fromFile(file));
            request.setAllowedOverMetered(true);

            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) {
                Toast.makeText(activity, "下载服务不可用，已改用浏览器打开", Toast.LENGTH_LONG).show();
                openInBrowser(url);
                return;
            }

            // These fields are written before enqueue so they are already set when the completion
            // broadcast for this download arrives.
            downloadedFile = file;
            pendingSha256 = expectedSha256 == null ? "" : expectedSha256.trim(); // 1. 暂存下发的 SHA-256，下载完成后校验
            downloadId = dm.enqueue(request);

            if (!receiverRegistered) {
                IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                int sdk = Build.VERSION.SDK_INT;
                // On SDK 33 and above the receiver is registered as exported, so the system's
                // DownloadManager can reach it; older versions use the plain Activity call.
                if (sdk >= 33) {
                    activity.registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    activity.registerReceiver(downloadReceiver, filter);
                }
                receiverRegistered = true;
            }

            Toast.makeText(activity, "开始下载新版本，请留意通知栏进度", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            // Any failure while building or enqueuing the request ends in the browser fallback;
            // when the exception has no message, its class name is shown instead.
            String reason = e.getMessage();
            if (TextUtils.isEmpty(reason)) {
                reason = e.getClass().getSimpleName();
            }
            Toast.makeText(activity, "下载启动失败(" + reason + ")，已改用浏览器打开", Toast.LENGTH_LONG).show();
            openInBrowser(url);
        }
    }

    // 读取下载失败的具体原因，便于排查问题
    public static String describeDownloadError(Cursor cursor) {
        // Maps DownloadManager's COLUMN_REASON for the cursor's current row to readable text. An
        // unlisted code returns "错误码 " plus the raw code, and a missing column or cursor error
        // keeps the default text.
        String reason = "未知错误";
        try {
            int reasonIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON);
            switch (cursor.getInt(reasonIndex)) {
                case 1010: reason = "系统禁止明文下载"; break;
                case DownloadManager.ERROR_CANNOT_RESUME: reason = "无法断点续传"; break;
                case DownloadManager.ERROR_DEVICE_NOT_FOUND: reason = "设备不可用"; break;
                case DownloadManager.ERROR_FILE_ALREADY_EXISTS: reason = "目标文件已存在"; break;
                case DownloadManager.ERROR_FILE_ERROR: reason = "文件读写错误"; break;
                case DownloadManager.ERROR_HTTP_DATA_ERROR: reason = "HTTP 数据错误"; break;
                case DownloadManager.ERROR_INSUFFICIENT_SPACE: reason = "存储空间不足"; break;
                case DownloadManager.ERROR_TOO_MANY_REDIRECTS: reason = "重定向过多"; break;
                case DownloadManager.ERROR_UNHANDLED_HTTP_CODE: reason = "未处理的HTTP响应"; break;
                case DownloadManager.ERROR_UNKNOWN: reason = "未知下载错误"; break;
                default: return "错误码 " + cursor.getInt(reasonIndex);
            }
        } catch (Exception ignored) {
            // 列不存在等情况下保留默认原因
        }
        return reason;
    }

    // 安装前完整性 + 签名校验：先校验 SHA-256，再校验签名证书；任一失败立即删除安装包并中止安装
    public static void verifyAndInstall(UpdateManager manager, File file, String expectedSha256) {
        Activity activity = manager.activity;
        // A missing file or a directory stops here, before any deletion, and leaves the pending
        // fields unchanged.
        if (file == null || !file.isFile()) {
            Toast.makeText(activity, "更新包不存在，安装已中止", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // 1. 必须由更新服务器下发 SHA-256 期望值，缺失即中止（无法验证安装包完整性）
            String expected = expectedSha256 == null ? "" : expectedSha256.trim();
            if (TextUtils.isEmpty(expected)) {
                manager.deleteApkAndNotify(file, "更新服务器未提供安装包校验值（SHA-256），无法验证安装包完整性，安装已中止");
                return;
            }
            // 2. 计算下载文件的 SHA-256，必须与期望一致
            String actual = UpdateVerifier.sha256Hex(file);
            // The comparison ignores case, so an upper-case hex value from the server still
            // matches.
            if (!expected.equalsIgnoreCase(actual)) {
                Log.e(TAG, "更新包 SHA-256 校验失败，期望=" + expected + " 实际=" + actual);
                manager.deleteApkAndNotify(file, "更新包完整性校验失败，已删除更新包并中止安装，请稍后重试");
                return;
            }
            // 3. 校验签名证书与当前 APP 证书一致（防止安装包来源被替换）
            String installedSig = UpdateVerifier.installedCertSha256(activity);
            String apkSig = UpdateVerifier.apkCertSha256(activity, file);
            // An empty digest from either side counts as a failure, so installation never goes on
            // without both certificates read.
            if (TextUtils.isEmpty(installedSig) || TextUtils.isEmpty(apkSig)) {
                Log.e(TAG, "更新包签名证书读取失败：installed=" + installedSig + " apk=" + apkSig);
                manager.deleteApkAndNotify(file, "无法校验更新包签名，安装已中止");
                return;
            }
            if (!installedSig.equalsIgnoreCase(apkSig)) {
                Log.e(TAG, "更新包签名证书不一致：installed=" + installedSig + " apk=" + apkSig);
                manager.deleteApkAndNotify(file, "更新包签名与当前应用不一致，已删除更新包并中止安装");
                return;
            }
            // 4. 校验通过，放行系统安装
            manager.installApk(file);
        } catch (Exception e) {
            Log.e(TAG, "更新包校验异常，安装已中止", e);
            manager.deleteApkAndNotify(file, "更新包校验异常，安装已中止");
        } catch (Error error) {
            Log.e(TAG, "捕获到 Error，已记录并向上抛出", error);
            throw error;
        }
    }

    /**
     * Exceptions during deletion are swallowed so the pending fields are still reset and the
     * message still shown; clearing downloadedFile and pendingSha256 keeps a stale file and hash
     * from being reused.
     */
    public final void deleteApkAndNotify(File file, String message) {
        try {
            if (file != null && file.exists()) {
                file.delete();
            }
        } catch (Exception ignored) {
        } catch (Error error) {
            Log.e(TAG, "捕获到 Error，已记录并向上抛出", error);
            throw error;
        }
        downloadedFile = null;
        pendingSha256 = "";
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Exposes the file through the FileProvider authority "<package>.fileprovider" and grants the
     * installer read access. If the file lies outside the provider's paths or no activity takes
     * the intent, it opens defaultUpdateUrl in the browser instead.
     */
    public final void installApk(File file) {
        final Activity activity = this.activity;
        Uri apkUri;
        try {
            String authority = activity.getPackageName() + ".fileprovider";
            apkUri = FileProvider.getUriForFile(activity, authority, file);
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(installIntent);
            Toast.makeText(activity, "下载完成，请按提示安装新版本", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            Toast.makeText(activity, "无法打开安装界面，已打开下载页面", Toast.LENGTH_LONG).show();
            openInBrowser(defaultUpdateUrl);
        }
    }

    public final void openInBrowser(String url) {
        Activity activity = this.activity;
        String target = url;
        // A null URL becomes an empty string, which then fails the HTTPS check and is replaced by
        // defaultUpdateUrl.
        if (target == null) {
            target = "";
        }
        target = target.trim();

        // 只接受 HTTPS 链接打开外部浏览器，避免被注入 javascript: / file:// / 非 https 等危险或明文协议。
        // 非 https 时回退到默认官方更新地址，保证始终是安全的更新入口。
        if (!target.regionMatches(true, 0, "https://", 0, "https://".length())) {
            target = defaultUpdateUrl;
        }

        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
            activity.startActivity(browserIntent);
        } catch (Exception e) {
            Toast.makeText(activity, "无法打开更新页面：" + target, Toast.LENGTH_LONG).show();
        }
    }
}
