/*
 * Marks one notice as read on the server, then posts the outcome back to the notices screen's UI
 * thread.
 */
package app.callbacks;

import app.crash.DispatchRunnable;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.NoticesActivity;

public final class TodoNoticeReadTask implements Runnable {
    public final NoticesActivity activity;
    public final Models.NoticeItem notice;

    public TodoNoticeReadTask(NoticesActivity activity, Models.NoticeItem notice) {
        this.activity = activity;
        this.notice = notice;
    }

    @Override
    public void run() {
        try {
            try {
                ZalretoClient.getInstance().todoNoticeRead(this.notice.id);
                this.activity.runOnUiThread(new NoticeMarkReadTask(this));
            }
            catch (ZalretoException e) {
                this.activity.runOnUiThread(new ErrorToastTask(4, this, e));
            }
        }
        finally {
            // Posted in finally, so it is queued after the success task or the error task, on both
            // paths.
            this.activity.runOnUiThread(new DispatchRunnable(9, this));
        }
    }
}
