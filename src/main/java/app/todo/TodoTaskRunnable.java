/*
 * Runs one follow-up job chosen by action, and each case reads value and payload in its own way.
 * Action 0 uploads a stored reminder entry once and records the server id that comes back. Action
 * 1 finishes a note auto-save on the home screen. Action 2 finishes an API call: it stores a
 * repeat preference, refreshes the screen, and warns when reminders cannot fire. Any other action
 * shows an unread count badge on the profile screen. Each case casts the payload without checking,
 * so the payload type must match the action.
 */
package app.todo;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.callbacks.ApiCallTask;
import app.callbacks.CallbackDispatcher;
import app.callbacks.NoteAutoSaveTask;
import app.theme.AppUtils;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.HomeActivity;
import com.zalreto.zalreto.ui.ProfileActivity;
import notifications.NotificationChannels;
import notifications.NotificationPermissions;
import notifications.PermissionChecker;

/**
 * 按动作编号分派的异步任务：待办提醒同步、笔记保存回调、提醒权限检查及未读角标刷新
 */
public final class TodoTaskRunnable implements Runnable {
	/**
	 * Selects the switch case; every value other than 0, 1 and 2 goes to the badge branch.
	 */
	public final int action;
	public final Object payload;
	/**
	 * Its meaning depends on action: a local entry id for 0, a saved note id for 1, a preference
	 * key id for 2, and an unread count otherwise.
	 */
	public final long value;

	public TodoTaskRunnable(int action, long value, Object payload) {
		this.action = action;
		this.payload = payload;
		this.value = value;
	}

	@Override
	public final void run() {
		switch (action) {
		case 0: // 同步单条待办提醒到服务器
			try {
				TodoNoticeEntry entry = TodoNoticeStore.findEntry((Context) payload, value);
				// Entries whose serverId is already above zero are skipped, so repeated runs do
				// not add the same reminder twice.
				if (entry == null || entry.serverId > 0L) return;
				long newId = ZalretoClient.getInstance().todoNoticeAdd(
						entry.todoId, entry.title, entry.content,
						TodoNoticeStore.formatRemindTime(entry.remindTime));
				// A returned id of zero or less leaves serverId unset, so a later run with the
				// same local id would upload the entry again.
				if (newId > 0L) {
					TodoNoticeStore.saveServerId((Context) payload, value, newId);
				}
			} catch (ZalretoException e) {
				Log.w("TodoNoticeStore", "syncEntryToServer failed", e);
			} catch (Throwable t) {
				Log.e("TodoNoticeStore", "syncEntryToServer error", t);
			}
			return;
		case 1: { // 自动保存笔记后刷新界面
			NoteAutoSaveTask task = (NoteAutoSaveTask) payload;
			HomeActivity act = task.activity;
			act.saving = false;
			// Adopts the new id only when no edit happened since this save began (sequence equals
			// editVersion) and the editor still has no id. A newer note or a later save's id is
			// therefore not overwritten.
			if (value > 0 && task.sequence == act.editVersion
					&& act.editingNoteId < 0) {
				act.editingNoteId = value;
			}
			AppUtils.addWordCount(task.content.length());
			if (!act.isFinishing()) act.refreshData();
			HomeActivity.resumePendingSave(act);
			return;
		}
		case 2: { // API请求完成后续处理
			if (value > 0) {
				ApiCallTask task = (ApiCallTask) payload;
				// Stores tertiary under the id turned into text, e.g. id 42 is saved under the key
				// "42".
				if (!TextUtils.isEmpty(task.tertiary)) {
					((HomeActivity) task.activity)
							.getRepeatPrefs().edit()
							.putString(String.valueOf(value), task.tertiary
									!= null ? task.tertiary : "")
							.apply();
				}
			}
			ApiCallTask task = (ApiCallTask) payload;
			HomeActivity act = (HomeActivity) task.activity;
			act.refreshData();
			// The permission checks run only when secondary is non-empty. Any exception inside
			// them is swallowed, so the refresh above still stands.
			if (!TextUtils.isEmpty(task.secondary)) {
				// 依次检查通知权限、提醒通道和精确闹钟权限，提前提示无法准时提醒的情况
				try {
					if (!NotificationPermissions.isEnabled(new PermissionChecker(act).getNotificationState())) {
						Toast.makeText(act, "\u901a\u77e5\u6743\u9650\u672a\u5f00\u542f\uff0c\u540e\u53f0\u63d0\u9192\u5c06\u65e0\u6cd5\u663e\u793a\uff0c\u8bf7\u524d\u5f80\u7cfb\u7edf\u8bbe\u7f6e\u5f00\u542f", Toast.LENGTH_LONG).show();
					} else {
						// Channel checks need API 26. A reminder channel set to IMPORTANCE_NONE
						// shows a toast and returns, which also skips the exact-alarm check below.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							NotificationChannel reminder = NotificationChannels.getReminderChannel((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE));
							if (reminder != null && reminder.getImportance() == NotificationManager.IMPORTANCE_NONE) {
								Toast.makeText(act, "\u300c\u5f85\u529e\u63d0\u9192\u300d\u901a\u77e5\u6e20\u9053\u5df2\u88ab\u5173\u95ed\uff0c\u8bf7\u524d\u5f80\u5e94\u7528\u901a\u77e5\u8bbe\u7f6e\u5f00\u542f", Toast.LENGTH_LONG).show();
								return;
							}
						}
						// From API 31, exact alarms need the user's grant. When it is missing, the
						// toast is followed by opening the system request page for this package.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
							AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
							if (!am.canScheduleExactAlarms()) {
								Toast.makeText(act, "为保证准时提醒，请允许「闹钟和提醒」权限", Toast.LENGTH_LONG).show();
								act.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + act.getPackageName())));
							}
						}
					}
				} catch (Exception ignored) {
				}
			}
			return;
		}
		default: { // 个人中心刷新未读小红点
			ProfileActivity act = (ProfileActivity) ((CallbackDispatcher) payload).target;
			if (act.noticeBadgeView != null) {
				// A count of zero or less hides the badge. Counts above 99 are
				// capped in the text, e.g. 150 shows as 99+.
				if (value <= 0) {
					act.noticeBadgeView.setVisibility(View.GONE);
				} else {
					act.noticeBadgeView.setVisibility(View.VISIBLE);
					act.noticeBadgeView.setText(value > 99 ? "99+" : String.valueOf(value));
				}
			}
			return;
		}
		}
	}
}
