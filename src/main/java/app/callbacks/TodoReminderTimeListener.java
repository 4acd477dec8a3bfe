package app.callbacks;

import android.app.TimePickerDialog;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.HomeActivity;

import java.util.Locale;

public final class TodoReminderTimeListener implements TimePickerDialog.OnTimeSetListener {

    public final TodoDatePickedListener owner;
    public final int year;
    public final int month;
    public final int day;

    public TodoReminderTimeListener(TodoDatePickedListener owner, int year, int month, int day) {
        this.owner = owner;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        String remindAt = String.format(Locale.CHINA,
                "%04d-%02d-%02d %02d:%02d:00",
                year, month + 1, day, hourOfDay, minute);
        HomeActivity activity = owner.owner.activity;
        Models.TodoItem todo = owner.owner.todo;
        TextView remindView = owner.owner.remindView;
        new Thread(new TodoReminderUpdateTask(remindView, todo, activity, remindAt)).start();
    }
}
