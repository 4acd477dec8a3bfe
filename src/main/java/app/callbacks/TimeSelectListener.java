package app.callbacks;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.zalreto.zalreto.ui.HomeActivity;

import java.util.Calendar;
import java.util.Locale;

/** 时间选择点击 */
public final class TimeSelectListener implements View.OnClickListener {
    public final HomeActivity activity;
    public final Calendar calendar;
    public final TimePicker timePicker;
    public final Spinner spinner;
    public final String[] options;
    public final int year;
    public final int month;
    public final int day;
    public final AlertDialog dialog;

    public TimeSelectListener(HomeActivity activity, Calendar calendar, TimePicker timePicker, Spinner spinner,
                         String[] options, int year, int month, int day, AlertDialog dialog) {
        this.activity = activity;
        this.calendar = calendar;
        this.timePicker = timePicker;
        this.spinner = spinner;
        this.options = options;
        this.year = year;
        this.month = month;
        this.day = day;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // The calendar's hour and minute are only a fallback, used when the listener was built
        // without a TimePicker.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        if (timePicker != null) {
            hour = timePicker.getHour();
            minute = timePicker.getMinute();
        }
        // With no spinner, the first option is used. getSelectedItemPosition can also return a
        // negative position when nothing is selected.
        int selected = spinner == null ? 0 : spinner.getSelectedItemPosition();
        // Clamps the position into the array: with 3 options, -1 becomes 0 and 5 becomes 2.
        // options must hold at least one entry, because an empty array still yields index 0 for
        // the lookup below.
        int idx = Math.max(0, Math.min(selected, options.length - 1));
        // The fields are zero-padded to fixed widths and the seconds are always 00, so hour 8 and
        // minute 5 become "08:05:00". month is written exactly as it was passed in.
        String datetime = String.format(Locale.CHINA, "%04d-%02d-%02d %02d:%02d:00",
                year, month, day, hour, minute);
        // The dialog is closed before the option is read and before saveNewTodo runs.
        dialog.dismiss();
        String opt = options[idx];
        activity.addTodo(datetime, opt);
    }
}
