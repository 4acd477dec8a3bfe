/*
 * UI-thread follow-up after a notice is deleted on the server. It shows a toast, drops the notice
 * from the activity's list, refreshes the adapter and updates the empty view.
 */
package app.callbacks;

import android.widget.Toast;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.ui.NoticesActivity;

public final class NoticeDeletedUiTask implements Runnable {
    public final ServerNoticeDeleteTask task;

    public NoticeDeletedUiTask(ServerNoticeDeleteTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        Toast.makeText(task.activity, R.string.notice_deleted, Toast.LENGTH_SHORT).show();
        NoticesActivity activity = task.activity;
        // List.remove(Object) matches by equals against the notice object held by the delete task.
        activity.items.remove(task.notice);
        activity.adapter.notifyDataSetChanged();
        activity.updateEmptyView();
    }
}
