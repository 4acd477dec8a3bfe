package app.callbacks;

import android.widget.TextView;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.HomeActivity;

public final class TodoReminderUpdateTask implements Runnable {
    public final HomeActivity activity;
    public final Models.TodoItem todo;
    public final String label;
    public final TextView view;

    public TodoReminderUpdateTask(TextView view, Models.TodoItem todo, HomeActivity activity, String label) {
        this.activity = activity;
        this.todo = todo;
        this.label = label;
        this.view = view;
    }

    @Override
    public final void run() {
        try {
            ZalretoClient.getInstance().todoUpdate(todo.id, todo.text, todo.done, label, todo.repeat);
            activity.runOnUiThread(new TodoReminderSetTask(this));
        } catch (ZalretoException ex) {
            activity.runOnUiThread(new ResultDispatchTask(24, this, ex));
        }
    }
}
