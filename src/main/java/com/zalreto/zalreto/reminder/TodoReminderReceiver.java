package com.zalreto.zalreto.reminder;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.HomeActivity;

import notification.NotificationChannels;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TodoReminderReceiver extends BroadcastReceiver {

    public static final String ACTION_TODO_REMIND = "com.zalreto.zalreto.action.TODO_REMIND";
    public static final String EXTRA_TODO_ID = "todo_id";
    public static final String EXTRA_TODO_TEXT = "todo_text";
    public static final String EXTRA_REMIND_AT = "todo_remind_at";

    private static final String PREFS_TODO_REMIND = "todo_remind";
    private static final String KEY_REMINDED_IDS = "reminded_ids";
    private static final String PREFS_TODO_REPEAT = "todo_repeat";
    private static final String KEY_NEXT_REMIND_SUFFIX = "_next";
    /**
     * Width of the inexact delivery window used when exact alarms are not allowed, so such an
     * alarm may fire up to one minute after the requested time.
     */
    private static final long FALLBACK_WINDOW_MS = 60000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent == null || !ACTION_TODO_REMIND.equals(intent.getAction())) return;

            long todoId = intent.getLongExtra(EXTRA_TODO_ID, 0L);
            String todoText = intent.getStringExtra(EXTRA_TODO_TEXT);
            // Missing extras give id 0 and null text, so an alarm intent lacking either is
            // ignored.
            if (todoId <= 0 || TextUtils.isEmpty(todoText)) return;

            // In the foreground the reminder is shown in the app and no notification is posted. If
            // the HomeActivity instance is gone or closing, the call returns before marking, so
            // nothing is recorded.
            if (HomeActivity.isAppForeground()) {
                HomeActivity home = HomeActivity.getInstance();
                if (home == null || home.isFinishing() || home.isDestroyed()) return;
                // Marking before the notice is stored keeps a second delivery of the same alarm
                // from adding a duplicate entry.
                if (isReminded(context, todoId)) return;
                markReminded(context, todoId);
                long entryId =
                        TodoNoticeStore.add(context, todoId, todoText, intent.getStringExtra(EXTRA_REMIND_AT));
                TodoNoticeStore.syncEntryToServer(context, entryId);
                home.refreshNoticeBadge();
                home.playReminderSoundAndVibrate();
                home.showTodoReminderDialog(todoText);
                // Advancing runs after marking because it removes that mark once a next occurrence
                // is scheduled.
                advanceIfRepeat(context, todoId, todoText, intent.getStringExtra(EXTRA_REMIND_AT));
            } else {
                if (isReminded(context, todoId)) return;
                // Notifications are checked before marking, so a reminder suppressed because they
                // are off stays unmarked and stores no notice.
                if (!notificationsEnabled(context)) return;
                markReminded(context, todoId);
                long entryId =
                        TodoNoticeStore.add(context, todoId, todoText, intent.getStringExtra(EXTRA_REMIND_AT));
                TodoNoticeStore.syncEntryToServer(context, entryId);
                sendNotification(context, todoId, todoText);
                advanceIfRepeat(context, todoId, todoText, intent.getStringExtra(EXTRA_REMIND_AT));
            }
        } catch (Throwable t) {
            Log.e("TodoReminderReceiver", "onReceive error", t);
        }
    }

    public static void scheduleAll(Context context, List<Models.TodoItem> items) {
        if (items == null || items.isEmpty()) return;
        long now = System.currentTimeMillis();
        for (Models.TodoItem item : items) {
            if (item.done) continue;
            if (TextUtils.isEmpty(item.remindAt)) continue;
            if (isReminded(context, item.id)) continue;
            long remindMs = parseRemindMs(item.remindAt);
            if (remindMs <= now) continue;
            scheduleOne(context, item.id, item.text, item.remindAt, remindMs);
        }
    }

    public static void scheduleOne(Context context, long todoId, String todoText, String remindAt, long remindMs) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = buildPendingIntent(context, todoId, todoText, remindAt,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            // From Android 12, exact alarms need permission; without it the alarm is set in a
            // one-minute window starting at remindMs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (am.canScheduleExactAlarms()) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, remindMs, pi);
                } else {
                    am.setWindow(AlarmManager.RTC_WAKEUP, remindMs, FALLBACK_WINDOW_MS, pi);
                }
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, remindMs, pi);
            }
        } catch (SecurityException e) {
            try {
                am.setWindow(AlarmManager.RTC_WAKEUP, remindMs, FALLBACK_WINDOW_MS, pi);
            } catch (Exception ignored) {}
        } catch (Exception e) {
            try {
                am.set(AlarmManager.RTC_WAKEUP, remindMs, pi);
            } catch (Exception ignored) {}
        }
    }

    public static void cancel(Context context, long todoId) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = buildPendingIntent(context, todoId, "", "", PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pi != null) {
            am.cancel(pi);
            pi.cancel();
        }
    }

    /**
     * True when the id is in the reminded set; a read failure counts as not reminded.
     */
    public static boolean isReminded(Context context, long todoId) {
        try {
            Set<String> set = prefs(context).getStringSet(KEY_REMINDED_IDS, new HashSet<>());
            return set.contains(String.valueOf(todoId));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean notificationsEnabled(Context context) {
        try {
            NotificationManagerCompat nm = NotificationManagerCompat.from(context);
            if (!nm.areNotificationsEnabled()) return false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = mgr.getNotificationChannel(NotificationChannels.TODO_REMINDER);
                if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void sendNotification(Context context, long todoId, String todoText) {
        try {
            Intent open = new Intent(context, HomeActivity.class);
            open.putExtra("target_page", 1);
            open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pi = PendingIntent.getActivity(context, (int) todoId, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannels.TODO_REMINDER)
                    .setSmallIcon(R.drawable.ic_tab_todo)
                    .setContentTitle("待办倒计时已结束")
                    .setContentText(todoText)
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
            NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr != null) mgr.notify((int) todoId, builder.build());
        } catch (Exception ignored) {}
    }

    private static PendingIntent buildPendingIntent(Context context, long todoId, String todoText, String remindAt, int flags) {
        Intent intent = new Intent(context, TodoReminderReceiver.class);
        intent.setAction(ACTION_TODO_REMIND);
        intent.putExtra(EXTRA_TODO_ID, todoId);
        intent.putExtra(EXTRA_TODO_TEXT, todoText);
        intent.putExtra(EXTRA_REMIND_AT, remindAt);
        return PendingIntent.getBroadcast(context, (int) todoId,
                intent, flags);
    }

    private static void advanceIfRepeat(Context context, long todoId, String todoText, String remindAt) {
        try {
            SharedPreferences repeatPrefs = context.getSharedPreferences(PREFS_TODO_REPEAT, Context.MODE_PRIVATE);
            String repeat = repeatPrefs.getString(String.valueOf(todoId), "");
            if (TextUtils.isEmpty(repeat)) return;

            String nextRemindAt = computeNextRemindAt(remindAt, repeat, System.currentTimeMillis());
            if (TextUtils.isEmpty(nextRemindAt)) return;

            long nextMs = parseRemindMs(nextRemindAt);
            if (nextMs <= 0) return;

            repeatPrefs.edit().putString(String.valueOf(todoId) + KEY_NEXT_REMIND_SUFFIX, nextRemindAt).apply();
            scheduleOne(context, todoId, todoText, nextRemindAt, nextMs);

            unmarkReminded(context, todoId);

            HomeActivity home = HomeActivity.getInstance();
            if (home != null && !home.isFinishing() && !home.isDestroyed()) {
                home.onRepeatAdvanced(todoId, nextRemindAt);
            }
        } catch (Throwable t) {
            Log.e("TodoReminderReceiver", "advanceIfRepeat error", t);
        }
    }

    /**
     * Steps the reminder time forward by one day, week, month or year, chosen by the four known
     * repeat labels, until it passes now, so missed occurrences are skipped. Example: a daily
     * reminder whose time is three days and one hour before now is advanced four times and lands
     * 23 hours after now. Unknown labels, empty input or a parse failure return null.
     */
    public static String computeNextRemindAt(String currentRemindAt, String repeat, long now) {
        if (TextUtils.isEmpty(currentRemindAt) || TextUtils.isEmpty(repeat)) return null;
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(currentRemindAt));

            int field;
            if ("每天".equals(repeat)) {
                field = Calendar.DAY_OF_YEAR;
            } else if ("每周".equals(repeat)) {
                field = Calendar.WEEK_OF_YEAR;
            } else if ("每月".equals(repeat)) {
                field = Calendar.MONTH;
            } else if ("每年".equals(repeat)) {
                field = Calendar.YEAR;
            } else {
                return null;
            }

            // Caps the loop at 10000 steps; if the cap is reached, the returned time can still be
            // at or before now.
            int safety = 0;
            do {
                cal.add(field, 1);
                safety++;
            } while (cal.getTimeInMillis() <= now && safety < 10000);

            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(cal.getTime());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Removes the id from the reminded set, writing only when it was present.
     */
    public static void unmarkReminded(Context context, long todoId) {
        try {
            Set<String> set = new HashSet<>(
                    prefs(context).getStringSet(KEY_REMINDED_IDS, new HashSet<>()));
            if (set.remove(String.valueOf(todoId))) {
                prefs(context).edit().putStringSet(KEY_REMINDED_IDS, set).apply();
            }
        } catch (Throwable t) {
            Log.e("TodoReminderReceiver", "unmarkReminded error", t);
        }
    }

    /**
     * The stored set is copied first because the one returned by getStringSet must not be changed
     * in place. If reading fails, the set restarts empty and only this id is written.
     */
    private static void markReminded(Context context, long todoId) {
        Set<String> set;
        try {
            set = new HashSet<>(prefs(context).getStringSet(KEY_REMINDED_IDS, new HashSet<>()));
        } catch (Throwable ignored) {
            set = new HashSet<>();
        }
        set.add(String.valueOf(todoId));
        prefs(context).edit().putStringSet(KEY_REMINDED_IDS, set).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_TODO_REMIND, Context.MODE_PRIVATE);
    }

    /**
     * Parses a reminder string to epoch milliseconds. Empty or malformed input gives 0, which
     * callers treat as no usable time.
     */
    private static long parseRemindMs(String remindAt) {
        if (TextUtils.isEmpty(remindAt)) return 0;
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                    .parse(remindAt).getTime();
        } catch (Exception ignored) {
            return 0;
        }
    }
}
