package app.callbacks;

import android.text.TextUtils;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.reminder.TodoReminderReceiver;
import com.zalreto.zalreto.ui.HomeActivity;

/** 待办更新完成后更新提醒 */
public final class TodoReminderTask implements Runnable {
    public final TodoUpdateTask task;

    public TodoReminderTask(TodoUpdateTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        boolean done = task.done;
        HomeActivity activity = task.activity;
        Models.TodoItem todo = task.todo;
        if (done) {
            TodoReminderReceiver.cancelReminder(activity, todo.id);
        } else if (!TextUtils.isEmpty(todo.remindAt)) {
            long triggerAt = HomeActivity.parseDateTime(todo.remindAt);
            if (triggerAt > System.currentTimeMillis()
                    && !TodoReminderReceiver.isReminded(activity, todo.id)) {
                TodoReminderReceiver.scheduleAlarm(activity, todo.id, todo.text, todo.remindAt, triggerAt);
            }
        }
        activity.scheduleReminder();
        activity.fetchNotices();
    }
}
