package app.callbacks;

import android.util.Log;
import android.widget.Toast;

import cache.TodoCache;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.reminder.TodoReminderReceiver;
import com.zalreto.zalreto.ui.HomeActivity;
import com.zalreto.zalreto.widget.TodoWidgetProvider;

public final class HomeSyncRefreshTask implements Runnable {

    public final Models.SyncData syncData;
    public final HomeLoadAllTask owner;

    public HomeSyncRefreshTask(HomeLoadAllTask owner, Models.SyncData syncData) {
        this.owner = owner;
        this.syncData = syncData;
    }

    @Override
    public final void run() {
        HomeActivity activity = owner.activity;
        try {
            // Clearing and refilling keeps the same list objects, so anything holding a reference
            // to them sees the new data; notes pass through dedupeNotes first.
            activity.notes.clear();
            activity.notes.addAll(HomeActivity.dedupeNotes(syncData.notes));
            activity.todos.clear();
            activity.todos.addAll(syncData.todos);
            HomeActivity.loadTodoRepeats(activity, activity.todos);
            // Filtering runs only after both lists are refilled, because it reads them together
            // with the stored search text.
            activity.filterNotes(activity.noteSearchQuery);
            activity.filterTodos(activity.todoSearchQuery);
            HomeActivity.saveSession(syncData.user.nickname);
            TodoCache.save(activity, activity.todos);
            TodoWidgetProvider.updateWidgets(activity);
            activity.checkDueReminders();
            activity.scheduleReminder();
            TodoReminderReceiver.scheduleAll(activity, activity.todos);
            UpdateInstaller installer = activity.updateInstaller;
            new Thread(new UpdateInstallerTask(installer)).start();
        } catch (Exception uiError) {
            Log.e("HomeActivity", "loadAll ui refresh error", uiError);
            String uiErrMsg = uiError.getMessage();
            // Some exceptions carry no message, so the class simple name is shown instead, for
            // example "NullPointerException".
            if (uiErrMsg == null) {
                uiErrMsg = uiError.getClass().getSimpleName();
            }
            final String finalUiErrMsg = uiErrMsg;
            Toast.makeText(activity, "\u6570\u636e\u52a0\u8f7d\u5f02\u5e38\uff1a" + finalUiErrMsg, Toast.LENGTH_LONG).show();
        }
    }
}
