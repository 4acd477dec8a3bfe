package app.callbacks;

import android.widget.Toast;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.reminder.TodoReminderReceiver;
import com.zalreto.zalreto.ui.HomeActivity;

/**
 * 待做提醒设定后：更新本地显示并安排或取消提醒
 */
public final class TodoReminderSetTask implements Runnable {
    public final TodoReminderUpdateTask task;

    public TodoReminderSetTask(TodoReminderUpdateTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        HomeActivity activity = task.activity;
        // 用户手动设置新的 remindAt：清除旧的重复提醒下一次时间记录
        activity.getRepeatPrefs().edit()
                .remove(String.valueOf(task.todo.id) + "_next")
                .apply();
        // 保存
        task.todo.remindAt = task.label;
        task.view.setText(task.label);
        // 若任务未完成且时间在未来，安排提醒；已完成则取消提醒
        if (!task.todo.done) {
            // A time at or before now cancels the old alarm, but the label has still been saved
            // and the toast still shows.
            if (HomeActivity.parseDateTime(task.label) > System.currentTimeMillis()) {
                TodoReminderReceiver.scheduleAlarm(activity, task.todo.id, task.todo.text, task.label, HomeActivity.parseDateTime(task.label));
                activity.scheduleReminder();
            } else {
                TodoReminderReceiver.cancelReminder(activity, task.todo.id);
            }
        } else {
            TodoReminderReceiver.cancelReminder(activity, task.todo.id);
        }
        activity.todoAdapter.notifyDataSetChanged();
        Toast.makeText(activity, "提醒已设置", Toast.LENGTH_SHORT).show();
    }
}
