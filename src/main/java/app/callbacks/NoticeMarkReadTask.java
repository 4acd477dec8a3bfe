package app.callbacks;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.NoticesActivity;

import app.todo.TodoNoticeStore;

import org.json.JSONArray;
import org.json.JSONObject;

// 标记通知已读并刷新列表
public final class NoticeMarkReadTask implements Runnable {
    public final TodoNoticeReadTask holder;

    public NoticeMarkReadTask(TodoNoticeReadTask holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        Models.NoticeItem notice = holder.notice;
        notice.isRead = true;
        NoticesActivity activity = holder.activity;
        long todoId = notice.todoId;
        String remindAt = notice.remindAt;
        // Locking on the store class keeps this read-modify-write of the stored array from
        // interleaving with other code that locks the same class.
        synchronized (TodoNoticeStore.class) {
            if (remindAt == null) {
                // Lets a notice with no remind time match stored entries without one, via
                // optString's "" default.
                remindAt = "";
            }
            try {
                JSONArray array = TodoNoticeStore.readAll(activity);
                boolean changed = false;
                // 只处理本地（无 serverId）且未读的同一待办同一提醒时间的通知
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    if (object != null && object.optLong("serverId", 0L) <= 0L && object.optLong("todoId", 0L) == todoId
                            && TextUtils.equals(object.optString("remindAt", ""), remindAt)
                            && !object.optBoolean("read", false)) {
                        object.put("read", true);
                        changed = true;
                    }
                }
                if (changed) {
                    TodoNoticeStore.writeAll(activity, array);
                }
            } catch (Throwable e) {
                Log.e("TodoNoticeStore", "markReadByTodoRemind error", e);
            }
        }
        holder.activity.adapter.notifyDataSetChanged();
        Toast.makeText(holder.activity, R.string.todo_notice_marked_read, Toast.LENGTH_SHORT).show();
        NoticesActivity.refreshHome();
    }
}
