/*
 * Marks the task's notice read in memory, refreshes the notice list and shows a confirmation
 * toast. Because it touches views, it has to be posted to the UI thread.
 */
package app.callbacks;

import android.widget.Toast;

import com.zalreto.zalreto.R;

public final class NoticeMarkReadRunnable implements Runnable {
    public final NoticeReadTask task;

    public NoticeMarkReadRunnable(final NoticeReadTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.notice.isRead = true;
        this.task.activity.adapter.notifyDataSetChanged();
        Toast.makeText(this.task.activity, R.string.notice_marked_read, Toast.LENGTH_SHORT).show();
    }
}
