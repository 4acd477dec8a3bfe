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

    public final NoticeDeleteTask args;

    public TodoNoticeRemover(NoticeDeleteTask args) {
        this.args = args;
    }

    @Override
    public final void run() {
        NoticeDeleteTask task = this.args;
        NoticesActivity activity = task.activity;
        long todoId = task.noticeId;
        String remindAt = task.tag;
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

        NoticeDeleteTask finished = this.args;
        finished.activity.items.remove(finished.item);
        this.args.activity.adapter.notifyDataSetChanged();
        this.args.activity.updateEmptyView();
        Toast.makeText(this.args.activity, R.string.notice_deleted, 0).show();
        NoticesActivity.refreshHome();
    }
}
