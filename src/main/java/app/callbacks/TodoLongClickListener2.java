package app.callbacks;

import android.view.View;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.HomeActivity;

public final class TodoLongClickListener2 implements View.OnLongClickListener {
    public final TodoAdapter adapter;
    public final Models.TodoItem todo;

    public TodoLongClickListener2(TodoAdapter ta, Models.TodoItem ti) {
        this.adapter = ta;
        this.todo = ti;
    }

    @Override
    public boolean onLongClick(View v) {
        HomeActivity.confirmDeleteTodo(this.adapter.activity, this.todo);
        // Returning true consumes the long press, so no ordinary click fires after it.
        return true;
    }
}
