package com.zalreto.zalreto;

import static com.zalreto.zalreto.HomeTodosTest.addWithReminder;
import static com.zalreto.zalreto.HomeTodosTest.alarms;
import static com.zalreto.zalreto.HomeTodosTest.dayAt;
import static com.zalreto.zalreto.HomeTodosTest.openTodos;
import static com.zalreto.zalreto.HomeTodosTest.row;
import static com.zalreto.zalreto.HomeTodosTest.waitRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.ui.HomeActivity;
import com.zalreto.zalreto.widget.TodoWidgetProvider;
import com.zalreto.zalreto.widget.TodoWidgetService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

public class ReminderWidgetTest extends AppTestBase {

    /**
     * Turns client failures into an AssertionError, so lambdas can call it without declaring
     * checked exceptions, and a failing call fails the test.
     */
    private static List<Models.TodoNoticeItem> notices() {
        try {
            return ZalretoClient.getInstance().todoNoticeList();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void reminderFiresInAppThenAsNotificationAndRepeatsDaily() throws Exception {
        registerAndLogin(newName("remind"), "secret1");
        ActivityController<HomeActivity> controller = controller(HomeActivity.class, new Intent());
        HomeActivity home = controller.get();
        click(home, R.id.tabTodos);
        waitRows(home, 0);
        // The alarm asserted below must trigger at exactly dayAt(1), the time given here.
        addWithReminder(home, "吃药", dayAt(1), 1);
        waitRows(home, 1);
        ShadowAlarmManager alarms = shadowOf(alarms());
        // The alarm may be set after the row appears, so wait for it before reading it.
        waitFor("alarm set", () -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(dayAt(1).getTimeInMillis(), alarm.getTriggerAtMs());

        // app in the foreground: in-app reminder, notice recorded, next day scheduled
        alarms.fireAlarm(alarm);
        // fireAlarm sends the alarm's operation. Idling the main looper lets the app handle it
        // before the dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("「吃药」倒计时已归零，请注意处理。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        waitFor("notice on server", () -> notices().size() == 1);
        // The notice records the scheduled time, formatted with HomeTodosTest.FMT, not the moment
        // the alarm was fired.
        assertEquals(HomeTodosTest.FMT.format(dayAt(1).getTime()), notices().get(0).remindAt);
        // The reminder repeats daily, so the next trigger is one day later, at dayAt(2).
        assertEquals(dayAt(2).getTimeInMillis(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
        // The row now shows a countdown with some number of days, followed by the daily-repeat
        // label.
        assertTrue(text(row(home, 0), R.id.tvRemind).matches("倒计\\d日 · 每天"));

        // app in the background: a notification on the todo_reminder channel
        controller.pause();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // Exactly one notification is expected, because the foreground firing posted none.
        assertEquals(1, posted.size());
        assertEquals("todo_reminder", posted.get(0).getChannelId());
        assertEquals("吃药", shadowOf(posted.get(0)).getContentText().toString());
        waitFor("second notice on server", () -> notices().size() == 2);
        // Each firing moves the trigger on by one day: dayAt(1), then dayAt(2), now dayAt(3).
        assertEquals(dayAt(3).getTimeInMillis(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void widgetShowsOpenTodosAndOpensTodosPage() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        // The widget is created before any account logs in, and at that point its badge is hidden.
        int id = widgets.createWidget(TodoWidgetProvider.class, R.layout.widget_todo);
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.tvWidgetBadge).getVisibility());

        registerAndLogin(newName("widget"), "secret1");
        ZalretoClient.getInstance().todoCreate("早起", false);
        ZalretoClient.getInstance().todoCreate("已交作业", true);
        ZalretoClient.getInstance().todoCreate("买书", false);
        openTodos(3);
        waitFor("badge", () -> "2 项未完成".equals(
                ((TextView) widgets.getViewFor(id).findViewById(R.id.tvWidgetBadge)).getText().toString()));
        // the rows come from the factory the widget's list binds through TodoWidgetService
        RemoteViewsService.RemoteViewsFactory rows =
                Robolectric.setupService(TodoWidgetService.class).onGetViewFactory(new Intent());
        // onDataSetChanged has to run before getCount, as a widget host calls it, so the factory
        // has loaded its data.
        rows.onDataSetChanged();
        assertEquals(3, rows.getCount());
        // apply inflates each RemoteViews into a real view, which needs a parent to inflate
        // against.
        FrameLayout parent = new FrameLayout(ctx);
        View first = rows.getViewAt(0).apply(ctx, parent);
        assertEquals("买书", ((TextView) first.findViewById(R.id.tvWidgetItemTitle)).getText().toString());
        View last = rows.getViewAt(2).apply(ctx, parent);
        assertEquals("已交作业", ((TextView) last.findViewById(R.id.tvWidgetItemTitle)).getText().toString());
        assertEquals("完成", ((TextView) last.findViewById(R.id.tvWidgetItemRemind)).getText().toString());

        // The header's click starts an activity, which Robolectric records, so it is read back
        // from the start queue.
        widgets.getViewFor(id).findViewById(R.id.widgetHeader).performClick();
        Intent open = nextStarted();
        while (open != null && !HomeActivity.class.getName().equals(open.getComponent().getClassName())) {
            open = nextStarted();
        }
        assertEquals(1, open.getIntExtra("target_page", -1));
        HomeActivity home = start(HomeActivity.class, open);
        assertEquals(View.VISIBLE, home.findViewById(R.id.pageTodos).getVisibility());
    }
}
