/*
 * Receives broadcasts for one of two hosts, chosen by kind. With kind 0 it re-adds the floating
 * ball when the screen turns on or the user unlocks and the ball's view is missing or detached.
 * With any other kind it handles download-complete broadcasts for an UpdateManager. For downloads,
 * onReceive first matches the broadcast id against the manager's downloadId, then isOwnDownload
 * confirms through DownloadManager that the recorded local URI is the expected file. Only then
 * does it read the status to install, or fall back to the browser. The target must have the type
 * its kind implies, or the cast throws.
 */
package app.events;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.zalreto.zalreto.floatball.FloatBallService;

import app.callbacks.UpdateManager;

/**
 * 广播接收器，按 {@link #kind} 区分两种用途：
 * kind 为 0 时在亮屏或解锁后重建悬浮球；其余情况处理下载完成广播，
 * 校验来源后安装下载好的文件，失败时改用浏览器打开下载页面。
 */
public final class EventReceiver extends BroadcastReceiver {

    /**
     * Selects the branch in onReceive: 0 for the floating-ball service, any other value for update
     * downloads.
     */
    public final int kind;
    /**
     * Host cast in onReceive to FloatBallService when kind is 0 and to UpdateManager otherwise; a
     * mismatched pair throws ClassCastException on the first matching broadcast.
     */
    public final Object target;

    /**
     * @param kind   接收器分类
     * @param target 对应宿主
     */
    public EventReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0:
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
                    FloatBallService svc = (FloatBallService) target;
                    View ballView = svc.ballView;
                    // A null ballView, or one with no parent, counts as off screen, so the ball is
                    // rebuilt only then and a still-attached ball is not added a second time.
                    boolean detached = (ballView == null) || (ballView.getParent() == null);
                    if (detached) {
                        // Rebuild errors are logged and swallowed so that a failure cannot escape
                        // onReceive.
                        try {
                            svc.createBall();
                        } catch (Throwable t) {
                            Log.e("FloatBallService", "悬浮球重建失败", t);
                        }
                    }
                }
                break;
            default:
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    // -1 is the fallback when the extra is absent; it later fails the id > 0 test,
                    // even if downloadId also holds -1.
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    UpdateManager self = (UpdateManager) target;
                    // Broadcasts for other downloads, or ones that arrive when no download file is
                    // recorded, are dropped silently before any query.
                    if (id != self.downloadId || self.downloadedFile == null) {
                        break;
                    }

                    // 仅处理本地文件与本次下载文件一致的广播，其余一律丢弃
                    boolean registered = id > 0 && isOwnDownload(id, self);
                    if (!registered) {
                        Log.w("UpdateManager", "忽略来源不明的下载完成广播，id=" + id);
                        break;
                    }

                    Activity activity = self.activity;
                    DownloadManager dm = (DownloadManager) activity
                            .getSystemService(Context.DOWNLOAD_SERVICE);
                    // Without the download service the status cannot be read, so the user is sent
                    // to defaultUpdateUrl instead.
                    if (dm == null) {
                        Toast.makeText(activity, "下载服务不可用，已改用浏览器打开", Toast.LENGTH_LONG).show();
                        self.openInBrowser(self.defaultUpdateUrl);
                        break;
                    }

                    Cursor cursor = null;
                    try {
                        cursor = dm.query(new DownloadManager.Query().setFilterById(id));
                        // Only the successful and failed states act; any other status, or an empty
                        // cursor, leaves the broadcast unhandled with no message.
                        if (cursor != null && cursor.moveToFirst()) {
                            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                // Installation goes through verifyAndInstall with the recorded
                                // file and pendingSha256.
                                UpdateManager.verifyAndInstall(self, self.downloadedFile, self.pendingSha256);
                            } else if (status == DownloadManager.STATUS_FAILED) {
                                String reason = UpdateManager.describeDownloadError(cursor);
                                Toast.makeText(self.activity, "新版本下载失败(" + reason + ")，已打开下载页面", Toast.LENGTH_LONG).show();
                                self.openInBrowser(self.defaultUpdateUrl);
                            }
                        }
                    } catch (Exception e) {
                        // Any query or column error, including a missing status column reported by
                        // getColumnIndexOrThrow, falls back to the browser.
                        Toast.makeText(self.activity, "查询下载状态异常，已改用浏览器打开", Toast.LENGTH_LONG).show();
                        self.openInBrowser(self.defaultUpdateUrl);
                    } finally {
                        // The cursor is closed on every path, including the fallbacks taken inside
                        // the try.
                        if (cursor != null) cursor.close();
                    }
                }
                break;
        }
    }

    /**
     * 校验此下载 id 确由本会话发起：查询 DownloadManager 的 local_uri 与本次下载文件路径一致。
     * 调用方已确认 {@code self.downloadedFile} 非空。
     */
    private static boolean isOwnDownload(long id, UpdateManager self) {
        String expected = self.downloadedFile.getAbsolutePath();
        DownloadManager dm = (DownloadManager) self.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // A missing service counts as not our download, so onReceive logs and drops the broadcast.
        if (dm == null) return false;
        Cursor cursor = null;
        try {
            cursor = dm.query(new DownloadManager.Query().setFilterById(id));
            // No row for the id means DownloadManager does not know this download.
            if (cursor == null || !cursor.moveToFirst()) return false;
            int col = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            // getColumnIndex returns -1 when the column is absent, and this is treated as a
            // mismatch instead of being thrown.
            if (col < 0) return false;
            String uri = cursor.getString(col);
            if (TextUtils.isEmpty(uri)) return false;
            Uri parsed = Uri.parse(uri);
            String path = (parsed != null && ContentResolver.SCHEME_FILE.equalsIgnoreCase(parsed.getScheme()))
                    ? parsed.getPath() : uri;
            // The comparison ignores case, so paths that differ only in letter case are accepted.
            return !TextUtils.isEmpty(path) && path.equalsIgnoreCase(expected);
        } catch (Exception e) {
            Log.e("UpdateManager", "校验下载完成广播来源失败，已丢弃该广播", e);
            return false;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

}
