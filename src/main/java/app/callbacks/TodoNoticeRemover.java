package app.callbacks;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.ui.NoticesActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import app.todo.TodoNoticeStore;

public final class TodoNoticeRemover implements Runnable {

    public final NoticeDeleteTask task;

    public TodoNoticeRemover(NoticeDeleteTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        NoticesActivity activity = task.activity;
        long todoId = task.todoId;
        String remindAt = task.remindAt;
        synchronized (TodoNoticeStore.class) {
            String target = remindAt == null ? "" : remindAt;
            try {
                JSONArray current = TodoNoticeStore.loadAll(activity);
                JSONArray next = new JSONArray();
                for (int i = 0; i < current.length(); ++i) {
                    JSONObject item = current.optJSONObject(i);
                    if (item == null || item.optLong("serverId", 0L) > 0L || item.optLong("todoId", 0L) != todoId || !TextUtils.equals(item.optString("remindAt", ""), target)) {
                        next.put(item);
                    }
                }
                // Saves only when something was removed. A failure is logged, and the list update
                // below still runs.
                if (next.length() != current.length()) {
                    TodoNoticeStore.saveAll(activity, next);
                }
            } catch (Throwable e) {
                Log.e("TodoNoticeStore", "removeByTodoRemind error", e);
            }
        }

        this.task.activity.items.remove(this.task.item);
        this.task.activity.adapter.notifyDataSetChanged();
        this.task.activity.updateEmptyView();
        Toast.makeText(this.task.activity, R.string.notice_deleted, Toast.LENGTH_SHORT).show();
        NoticesActivity.refreshHome();
    }
}
