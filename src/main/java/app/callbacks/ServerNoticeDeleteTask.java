/*
 * Deletes one notice on the server from a background thread. Success posts NoticeDeletedUiTask,
 * and a client failure posts ErrorToastTask code 1 with the exception. The finally block posts
 * DispatchRunnable code 6 in every case, so the UI always receives two tasks.
 */
package app.callbacks;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.NoticesActivity;

import app.crash.DispatchRunnable;

public final class ServerNoticeDeleteTask implements Runnable {
    public final NoticesActivity activity;
    public final Models.NoticeItem notice;

    public ServerNoticeDeleteTask(NoticesActivity activity, Models.NoticeItem notice) {
        this.activity = activity;
        this.notice = notice;
    }

    @Override
    public final void run() {
        NoticesActivity self = activity;
        try {
            ZalretoClient.getInstance().noticeDelete(notice.id);
            self.runOnUiThread(new NoticeDeletedUiTask(this));
        } catch (ZalretoException ex) {
            self.runOnUiThread(new ErrorToastTask(1, this, ex));
        } finally {
            // runOnUiThread from a background thread queues tasks in call order, so this always
            // runs after the success or error task. It is posted even if an unchecked exception
            // escapes.
            self.runOnUiThread(new DispatchRunnable(6, this));
        }
    }
}
