package app.callbacks;

import android.content.DialogInterface;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.HomeActivity;

public final class TodoDeleteClickListener implements DialogInterface.OnClickListener {
    public final HomeActivity activity;
    public final Models.TodoItem item;

    public TodoDeleteClickListener(HomeActivity activity, Models.TodoItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        new Thread(new TodoDeleter(activity, item)).start();
    }
}
