/*
 * Background job that tells the server one notice is read, then posts the outcome to the UI
 * thread: a mark-read runnable on success, or an error toast task with kind 3 on ZalretoException.
 */
package app.callbacks;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.NoticesActivity;

import app.crash.DispatchRunnable;

// 后台标记通知已读
public final class NoticeReadTask implements Runnable {
    public final NoticesActivity activity;
    public final Models.NoticeItem notice;

    public NoticeReadTask(NoticesActivity activity, Models.NoticeItem notice) {
        this.activity = activity;
        this.notice = notice;
    }

    @Override
    public void run() {
        try {
            ZalretoClient.getInstance().noticeRead(notice.id);
            activity.runOnUiThread(new NoticeMarkReadRunnable(this));
        } catch (ZalretoException e) {
            activity.runOnUiThread(new ErrorToastTask(3, this, e));
        } finally {
            // Posted from finally, so this follow-up reaches the UI thread after success, failure
            // or any other exception.
            activity.runOnUiThread(new DispatchRunnable(8, this));
        }
    }
}
