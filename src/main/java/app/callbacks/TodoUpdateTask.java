package app.callbacks;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.HomeActivity;

/** 待办状态更新 */
public final class TodoUpdateTask implements Runnable {
    public final HomeActivity activity;
    public final Models.TodoItem todo;
    public final boolean done;

    public TodoUpdateTask(HomeActivity activity, Models.TodoItem todo, boolean done) {
        this.activity = activity;
        this.todo = todo;
        this.done = done;
    }

    @Override
    public final void run() {
        try {
            ZalretoClient.getInstance().todoUpdate(todo.id, todo.text, done, todo.remindAt, todo.repeat);
            activity.runOnUiThread(new TodoReminderTask(this));
        } catch (ZalretoException e) {
            activity.runOnUiThread(new ResultDispatchTask(22, this, e));
        }
    }
}
