/*
 * Handles a date chosen in a date picker on the home screen by opening a reminder dialog for that
 * day. The dialog has a 24-hour time picker set to the current time and a repeat spinner with five
 * choices. The confirm button hands the date, both widgets and a key table to TimeSelectListener.
 * The cancel button only dismisses the dialog through ThemeOptionClickListener kind 0.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.ui.HomeActivity;

import java.util.Calendar;

public final class RemindDateSetListener implements DatePickerDialog.OnDateSetListener {

    public final HomeActivity activity;

    public RemindDateSetListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        HomeActivity context = this.activity;
        // DatePicker months are zero-based, so March arrives as 2 and becomes 3 here.
        int month = monthOfYear + 1;
        boolean foreground = HomeActivity.isAppForeground();
        // The same Calendar instance is also handed to the confirm listener, so it carries the
        // time at which the dialog opened.
        Calendar now = Calendar.getInstance();
        View dialogView = context.getLayoutInflater().inflate(R.layout.dialog_remind_setting, null);

        // Set up time picker with current hour:minute
        TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.tpRemindTime);
        if (timePicker != null) {
            timePicker.setIs24HourView(true);
            timePicker.setHour(now.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(now.get(Calendar.MINUTE));
        }

        // Set up repeat spinner
        Spinner spRepeat = (Spinner) dialogView.findViewById(R.id.spRepeat);
        // repeatKeys below is built from this array by position, so the two arrays line up index
        // for index, from 0 (once) to 4 (yearly).
        String[] repeatLabels = new String[]{
                context.getString(R.string.home_repeat_once),
                context.getString(R.string.home_repeat_day),
                context.getString(R.string.home_repeat_week),
                context.getString(R.string.home_repeat_month),
                context.getString(R.string.home_repeat_year)
        };
        // "once" maps to an empty value, the other positions keep their labels
        String[] repeatKeys = new String[]{
                "", repeatLabels[1], repeatLabels[2], repeatLabels[3], repeatLabels[4]
        };
        if (spRepeat != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                    android.R.layout.simple_spinner_item,
                    repeatLabels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spRepeat.setAdapter(adapter);
            spRepeat.setSelection(0); // default: repeat once
        }

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.home_remind_setting_title)
                .setView(dialogView)
                .create();

        // The button listeners are attached after show(). Both buttons are looked up on
        // dialogView, which the dialog hosts.
        dialog.show();

        dialogView.findViewById(R.id.btnRemindCancel).setOnClickListener(
                new ThemeOptionClickListener(context, dialog, 0)
        );

        // timePicker and spRepeat are passed as found and may be null if the layout lacks them.
        // The month passed here is already in the range 1 to 12.
        dialogView.findViewById(R.id.btnRemindConfirm).setOnClickListener(
                new TimeSelectListener(context, now, timePicker, spRepeat, repeatKeys, year, month, dayOfMonth, dialog)
        );
    }
}
