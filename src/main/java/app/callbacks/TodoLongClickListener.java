package app.callbacks;

import android.view.View;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.HomeActivity;

// 长按待办
public final class TodoLongClickListener implements View.OnLongClickListener {
    public final TodoAdapter holder;
    public final Models.TodoItem todo;

    public TodoLongClickListener(TodoAdapter holder, Models.TodoItem todo) {
        this.holder = holder;
        this.todo = todo;
    }

    @Override
    public boolean onLongClick(View v) {
        HomeActivity.confirmDeleteTodo(holder.activity, todo);
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
