package app.callbacks;

import android.view.View;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.HomeActivity;

// 长按待办
public final class TodoLongClickListener implements View.OnLongClickListener {
    public final TodoAdapter adapter;
    public final Models.TodoItem todo;

    public TodoLongClickListener(TodoAdapter adapter, Models.TodoItem todo) {
        this.adapter = adapter;
        this.todo = todo;
    }

    @Override
    public boolean onLongClick(View v) {
        HomeActivity.confirmDeleteTodo(adapter.activity, todo);
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
