/*
 * Builds the app's notification channel for todo reminders ("todo_reminder"), which ZalretoApp
 * registers at start and TodoReminderReceiver posts to.
 */
package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class NotificationChannels {

    public static final String TODO_REMINDER = "todo_reminder";

    private NotificationChannels() {}

    /** 待办提醒渠道（尚未注册）。 */
    public static NotificationChannel createDefaultChannel() {
        return new NotificationChannel(TODO_REMINDER, "待办提醒", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void applyDefaults(NotificationChannel channel) {
        channel.setDescription("待办事项到点提醒");
        channel.setShowBadge(true);
        channel.enableVibration(true);
    }

    public static void applyLights(NotificationChannel channel) {
        channel.enableLights(true);
    }
}
