package app.callbacks;

import android.view.View;
import android.widget.CheckBox;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.HomeActivity;

import java.util.Collections;

public final class TodoCheckListener implements View.OnClickListener {
    public final TodoAdapter adapter;
    public final Models.TodoItem todo;

    public TodoCheckListener(final TodoAdapter adapter, final Models.TodoItem todo) {
        this.adapter = adapter;
        this.todo = todo;
    }

    @Override
    public final void onClick(final View view) {
        final boolean checked = ((CheckBox)view).isChecked();
        this.todo.done = checked;
        final HomeActivity activity = this.adapter.activity;
        Collections.sort(activity.filteredTodos, HomeActivity.todoComparator);
        activity.todoAdapter.notifyDataSetChanged();
        activity.updateTodoBadge();
        new Thread(new TodoUpdateTask(activity, this.todo, checked)).start();
    }
}
