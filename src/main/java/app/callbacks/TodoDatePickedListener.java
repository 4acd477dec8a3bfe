package app.callbacks;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;

public final class TodoDatePickedListener implements DatePickerDialog.OnDateSetListener {

    public final TodoReminderPickerClickListener owner;
    public final int hour;
    public final int minute;

    public TodoDatePickedListener(TodoReminderPickerClickListener owner, int hour, int minute) {
        this.owner = owner;
        this.hour = hour;
        this.minute = minute;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        new TimePickerDialog(owner.activity,
                new TodoReminderTimeListener(this, year, month, dayOfMonth),
                hour, minute, true)
                .show();
    }
}
