package com.zalreto.zalreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.ui.HomeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class HomeTodosTest extends AppTestBase {

    /**
     * Formats to the same second-precision text the server returns in remindAt, so a Calendar from
     * dayAt can be compared with a stored reminder as a string.
     */
    static final SimpleDateFormat FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

    /** Home opened on the todos page once its syncs have come back, listing {@code count} todos. */
    static HomeActivity openTodos(int count) {
        HomeActivity home = start(HomeActivity.class);
        click(home, R.id.tabTodos);
        waitRows(home, count);
        return home;
    }

    static void waitRows(HomeActivity home, int count) {
        ListView lv = home.findViewById(R.id.lvTodos);
        // Passes only on an exact count, so a list that holds more rows than expected never
        // satisfies the wait.
        waitFor(count + " todos listed", () -> lv.getAdapter().getCount() == count);
    }

    /** The row the todo list shows at position i. */
    static View row(HomeActivity home, int i) {
        ListView lv = home.findViewById(R.id.lvTodos);
        // A null convertView makes the adapter inflate and bind a fresh row from its current data
        // on each call, so a row is re-fetched after every change instead of reusing an old view.
        return lv.getAdapter().getView(i, null, lv);
    }

    /** A calendar {@code days} days from now at 08:30:00. */
    static Calendar dayAt(int days) {
        // The date moves by whole days from today and the time is then pinned. For example,
        // dayAt(-3) called on the 10th gives the 7th at 08:30:00.000. Zeroing seconds and
        // milliseconds lets two calls on the same day format to equal text.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, 8);
        c.set(Calendar.MINUTE, 30);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Types a todo and adds it through ⏰: date picker, then time + repeat dialog. */
    static void addWithReminder(HomeActivity home, String todo, Calendar at, int repeatIndex) {
        click(home, R.id.fabAddTodo);
        type(home, R.id.etNewTodo, todo);
        click(home, R.id.btnTodoClock);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, which is the same base that DatePickerDialog.updateDate
        // expects, so the value passes through unchanged.
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's callback opens the second dialog through the main looper, so the
        // looper is idled first; otherwise getLatestAlertDialog would still return an earlier
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // Unlike the detail screen's reminder flow, adding uses a custom AlertDialog that holds
        // both a TimePicker and a repeat spinner.
        AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker tp = time.findViewById(R.id.tpRemindTime);
        tp.setHour(at.get(Calendar.HOUR_OF_DAY));
        tp.setMinute(at.get(Calendar.MINUTE));
        ((Spinner) time.findViewById(R.id.spRepeat)).setSelection(repeatIndex);
        // Confirming sends the create request without waiting for it, so callers follow with
        // waitRows.
        time.findViewById(R.id.btnRemindConfirm).performClick();
    }

    static Models.TodoItem serverTodo(String text) throws Exception {
        for (Models.TodoItem t : ZalretoClient.getInstance().todoList()) if (t.text.equals(text)) return t;
        return null;
    }

    static AlarmManager alarms() {
        // Taken from the Robolectric application so that shadowOf(alarms()) sees the alarms the
        // app itself scheduled.
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void addTodoPlainAndWithReminder() throws Exception {
        registerAndLogin(newName("tadd"), "secret1");
        HomeActivity home = openTodos(0);
        click(home, R.id.fabAddTodo);
        EditText input = home.findViewById(R.id.etNewTodo);
        input.setText("   ");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        click(home, R.id.btnTodoClock);
        assertEquals("请先输入待办内容", ShadowToast.getTextOfLatestToast());
        assertTrue(ZalretoClient.getInstance().todoList().isEmpty());

        input.setText("买牛奶");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitRows(home, 1);
        // A date three days in the past with repeat index 0 produces an overdue, non-repeating
        // reminder.
        addWithReminder(home, "交房租", dayAt(-3), 0);
        waitRows(home, 2);
        addWithReminder(home, "跑步", dayAt(3), 1);
        waitRows(home, 3);

        Models.TodoItem rent = serverTodo("交房租");
        assertEquals(FMT.format(dayAt(-3).getTime()), rent.remindAt);
        assertEquals("none", rent.repeat);
        Models.TodoItem run = serverTodo("跑步");
        assertEquals(FMT.format(dayAt(3).getTime()), run.remindAt);
        assertEquals("daily", run.repeat);
        assertEquals("", serverTodo("买牛奶").remindAt);

        // newest first: 跑步 counts down with its repeat, 交房租 is overdue, 买牛奶 has no label
        View runRow = row(home, 0);
        assertEquals("跑步", text(runRow, R.id.tvText));
        // The pattern allows one digit of days, which is enough for the three-day countdown,
        // followed by the repeat label.
        assertTrue(text(runRow, R.id.tvRemind).matches("倒计\\d日 · 每天"));
        assertTrue(text(row(home, 1), R.id.tvRemind).matches("超时\\d日"));
        assertEquals(View.GONE, row(home, 2).findViewById(R.id.tvRemind).getVisibility());
    }

    @Test
    public void searchFiltersTodosByText() throws Exception {
        registerAndLogin(newName("tsearch"), "secret1");
        ZalretoClient.getInstance().todoCreate("买牛奶", false);
        ZalretoClient.getInstance().todoCreate("写周报", false);
        HomeActivity home = openTodos(2);
        type(home, R.id.etSearch, "周报");
        // Filtering runs after the text change through the main looper, so the looper is idled
        // before the adapter is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ListView) home.findViewById(R.id.lvTodos)).getAdapter().getCount());
        assertEquals("写周报", text(row(home, 0), R.id.tvText));
        type(home, R.id.etSearch, "没有的");
        shadowOf(Looper.getMainLooper()).idle();
        // A query that matches nothing shows the separate empty-state view.
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvTodosEmpty).getVisibility());
    }

    @Test
    public void checkAndUncheckTodo() throws Exception {
        registerAndLogin(newName("tcheck"), "secret1");
        ZalretoClient.getInstance().todoCreate("买菜", false);
        ZalretoClient.getInstance().todoCreate("交水费", false, FMT.format(dayAt(2).getTime()), "");
        HomeActivity home = openTodos(2);
        assertEquals("交水费", text(row(home, 0), R.id.tvText));
        assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());

        ((CheckBox) row(home, 0).findViewById(R.id.cbDone)).performClick();
        waitFor("done on server", () -> {
            // A failed server call counts as not done yet, so polling continues instead of the
            // test aborting.
            try { return serverTodo("交水费").done; } catch (Exception e) { return false; }
        });
        waitFor("done row last", () -> text(row(home, 1), R.id.tvText).equals("交水费")
                && text(row(home, 1), R.id.tvRemind).equals("完成"));
        assertEquals("买菜", text(row(home, 0), R.id.tvText));
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());

        ((CheckBox) row(home, 1).findViewById(R.id.cbDone)).performClick();
        waitFor("open again on server", () -> {
            try { return !serverTodo("交水费").done; } catch (Exception e) { return true; }
        });
        waitFor("alarm set again", () -> shadowOf(alarms()).peekNextScheduledAlarm() != null);
    }

    @Test
    public void detailAddsProgressAndChangesReminder() throws Exception {
        registerAndLogin(newName("tdetail"), "secret1");
        ZalretoClient.getInstance().todoCreate("装修", false);
        HomeActivity home = openTodos(1);
        // Tapping the text, not the row, opens the detail dialog.
        row(home, 0).findViewById(R.id.tvText).performClick();
        AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("装修", ((TextView) detail.findViewById(R.id.tvDetailEvent)).getText().toString());
        ((EditText) detail.findViewById(R.id.etDetailProgress)).setText("刷完墙");
        detail.findViewById(R.id.btnDetailSave).performClick();
        waitFor("progress saved", () -> "进度已保存".equals(ShadowToast.getTextOfLatestToast()));
        // Saved progress is stored as the typed text followed by a space and a yyyy-MM-dd HH:mm:ss
        // timestamp.
        assertTrue(serverTodo("装修").progress.matches("刷完墙 \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // The dialog is opened again so that it is rebuilt from the saved data, which now includes
        // the progress.
        row(home, 0).findViewById(R.id.tvText).performClick();
        detail = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) detail.findViewById(R.id.tvDetailProgress)).getText().toString().startsWith("刷完墙 "));
        detail.findViewById(R.id.btnDetailRemind).performClick();
        Calendar at = dayAt(5);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Here the second step is a platform TimePickerDialog, not the custom dialog used when
        // adding.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 08:30 is the time that dayAt sets, so the expected remindAt is simply FMT applied to at.
        time.updateTime(8, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String remindAt = FMT.format(at.getTime());
        TextView tvRemind = detail.findViewById(R.id.tvDetailRemind);
        waitFor("reminder shown", () -> tvRemind.getText().toString().equals(remindAt));
        assertEquals(remindAt, serverTodo("装修").remindAt);
        // A reminder set from the detail screen has no repeat, so the row shows only the countdown
        // with no repeat suffix.
        assertTrue(text(row(home, 0), R.id.tvRemind).matches("倒计\\d日"));
    }

    @Test
    public void deleteMovesTodoToRecycleBin() throws Exception {
        registerAndLogin(newName("tdel"), "secret1");
        ZalretoClient.getInstance().todoCreate("旧计划", false);
        HomeActivity home = openTodos(1);
        // performLongClick returns true only if a listener consumed the long press, which here
        // opens the confirmation dialog.
        assertTrue(row(home, 0).performLongClick());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitRows(home, 0);
        assertTrue(ZalretoClient.getInstance().todoList().isEmpty());
        List<Models.RecycleItem> bin = ZalretoClient.getInstance().recycleList();
        assertEquals(1, bin.size());
        assertEquals("todo", bin.get(0).kind);
        assertEquals("旧计划", bin.get(0).title);
    }
}
