package app.callbacks;

import android.util.Log;
import android.widget.Toast;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.reminder.TodoReminderReceiver;
import com.zalreto.zalreto.ui.HomeActivity;
import com.zalreto.zalreto.widget.TodoWidgetProvider;
import app.widget.WidgetRefresher;

/** SyncTask 成功后在 UI 线程应用同步数据 */
public final class RefreshUiTask implements Runnable {
    public final SyncTask owner;
    public final Models.SyncData data;
    public RefreshUiTask(SyncTask owner, Models.SyncData data) { this.owner = owner; this.data = data; }
    public void run() {
        try { applySyncData(owner.activity, data); }
        catch (Exception e) {
            Log.e("HomeActivity", "refresh ui error", e);
            // Falls back to the exception's class name when the message is null, so the toast
            // never reads as a bare prefix.
            Toast.makeText(owner.activity, "刷新异常：" + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()), Toast.LENGTH_LONG).show();
        }
        // Runs after both success and a caught exception, so both pull-to-refresh spinners stop
        // either way.
        owner.activity.notesRefresh.setRefreshing(false);
        owner.activity.todosRefresh.setRefreshing(false);
    }

    /** 用同步数据重建列表，并把过滤条件一并应用 */
    private static void applySyncData(HomeActivity a, Models.SyncData data) {
        a.notes.clear(); a.notes.addAll(HomeActivity.dedupeNotes(data.notes));
        a.todos.clear(); a.todos.addAll(data.todos);
        HomeActivity.loadTodoRepeats(a, a.todos);
        // 重新应用搜索关键词
        a.filterNotes(a.noteSearchQuery);
        a.filterTodos(a.todoSearchQuery);
        HomeActivity.saveSession(data.user.nickname);
        WidgetRefresher.refresh(a, a.todos);
        TodoWidgetProvider.update(a);
        a.checkDueReminders();
        a.scheduleReminder();
        TodoReminderReceiver.scheduleAll(a, a.todos);
    }
}
