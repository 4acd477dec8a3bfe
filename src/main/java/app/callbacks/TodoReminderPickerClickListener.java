package app.callbacks;

import android.app.DatePickerDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.HomeActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class TodoReminderPickerClickListener implements View.OnClickListener {

    public final HomeActivity activity;
    public final Models.TodoItem todo;
    public final TextView remindView;

    public TodoReminderPickerClickListener(HomeActivity activity, Models.TodoItem todo, TextView remindView) {
        this.activity = activity;
        this.todo = todo;
        this.remindView = remindView;
    }

    @Override
    public final void onClick(View v) {
        Calendar cal = Calendar.getInstance();
        if (!TextUtils.isEmpty(todo.remindAt)) {
            try {
                cal.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                        .parse(todo.remindAt));
            } catch (Exception ignored) {
            }
        }
        new DatePickerDialog(activity,
                new TodoDatePickedListener(this,
                        cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE)),
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH))
                .show();
    }
}
