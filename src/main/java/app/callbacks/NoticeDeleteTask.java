/*
 * Background job that deletes one notice through the client singleton and then posts results to
 * the notices screen's UI thread. Success posts NoticeDeletedTask, and failure posts
 * ErrorToastTask kind 6 with the exception. The finally block always posts DispatchRunnable kind
 * 11, which is queued after either result.
 */
package app.callbacks;

import app.crash.DispatchRunnable;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.NoticesActivity;

public final class NoticeDeleteTask implements Runnable {
    public final NoticesActivity activity;
    public final Models.NoticeItem item;
    public final long todoId;
    public final String remindAt;

    public NoticeDeleteTask(NoticesActivity activity, Models.NoticeItem item, long todoId, String remindAt) {
        this.activity = activity;
        this.item = item;
        this.todoId = todoId;
        this.remindAt = remindAt;
    }

    @Override
    public final void run() {
        try {
            // The delete uses item.id. todoId and remindAt are not read here, but the posted tasks
            // receive this whole object.
            ZalretoClient.getInstance().todoNoticeDelete(item.id);
            activity.runOnUiThread(new NoticeDeletedTask(this));
        } catch (ZalretoException e) {
            activity.runOnUiThread(new ErrorToastTask(6, this, e));
        } finally {
            activity.runOnUiThread(new DispatchRunnable(11, this));
        }
    }
}
