package app.callbacks;

import android.widget.EditText;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.HomeActivity;

/**
 * 待做进度保存：写服务端，结果回到 UI 线程处理
 */
public final class TodoProgressUpdateTask implements Runnable {
    public final HomeActivity activity;
    public final Models.TodoItem todo;
    public final String text;
    public final EditText editor;

    public TodoProgressUpdateTask(HomeActivity activity, Models.TodoItem todo, String text, EditText editor) {
        this.activity = activity;
        this.todo = todo;
        this.text = text;
        this.editor = editor;
    }

    @Override
    public void run() {
        try {
            ZalretoClient.getInstance().todoUpdateProgress(todo.id, todo.text, todo.done, text);
            activity.runOnUiThread(new ProgressSavedUpdater(this));
        } catch (ZalretoException e) {
            activity.runOnUiThread(new ResultDispatchTask(23, this, e));
        }
    }
}
