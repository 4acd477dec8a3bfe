package app.callbacks;

import android.view.View;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.HomeActivity;

public final class TodoRowLongClickListener implements View.OnLongClickListener {
    public final TodoAdapter adapter;
    public final Models.TodoItem todo;

    public TodoRowLongClickListener(TodoAdapter adapter, Models.TodoItem todo) {
        this.adapter = adapter;
        this.todo = todo;
    }

    @Override
    public boolean onLongClick(View v) {
        HomeActivity.confirmDeleteTodo(this.adapter.activity, this.todo);
        // Returning true consumes the long press, so no ordinary click fires after it.
        return true;
    }
}
