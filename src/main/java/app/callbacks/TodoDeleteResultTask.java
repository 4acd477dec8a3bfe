package app.callbacks;

import android.widget.Toast;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.reminder.TodoReminderReceiver;
import com.zalreto.zalreto.ui.HomeActivity;

/** Continues the delete flow on the UI thread after the backend call returns. */
public final class TodoDeleteResultTask implements Runnable {
    public final TodoDeleter task;

    public TodoDeleteResultTask(TodoDeleter task) {
        this.task = task;
    }

    @Override
    public final void run() {
        TodoDeleter self = task;
        Models.TodoItem todo = self.todo;
        TodoReminderReceiver.cancel(self.activity, todo.id);
        long todoId = todo.id;
        HomeActivity activity = self.activity;
        activity.repeatPrefs().edit().remove(String.valueOf(todoId)).apply();
        Toast.makeText(activity, "已删除待办", Toast.LENGTH_SHORT).show();
        activity.loadAll();
    }
}
