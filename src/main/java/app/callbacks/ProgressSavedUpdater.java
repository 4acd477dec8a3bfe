package app.callbacks;

import android.widget.Toast;

/**
 * 进度保存：清空输入框，同步本地进度显示
 */
public final class ProgressSavedUpdater implements Runnable {
    public final TodoProgressUpdateTask state;

    public ProgressSavedUpdater(TodoProgressUpdateTask state) {
        this.state = state;
    }

    @Override
    public void run() {
        // The local model changes only after the server call has returned without an exception.
        state.todo.progress = state.text;
        state.editor.setText("");
        state.activity.todoAdapter.notifyDataSetChanged();
        Toast.makeText(state.activity, "进度已保存", Toast.LENGTH_SHORT).show();
    }
}
