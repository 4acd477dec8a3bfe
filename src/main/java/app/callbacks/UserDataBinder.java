package app.callbacks;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.UserDataViewActivity;

import java.util.List;

/**
 * 把拉取到的同步数据转发回主线程进行个人资料和内容渲染的任务类
 */
public final class UserDataBinder implements Runnable {
	public final AccountViewLoader holder;
	public final Models.SyncData data;
	public UserDataBinder(AccountViewLoader holder, Models.SyncData data) {
		this.holder = holder;
		this.data = data;
	}

	@Override
	public final void run() {
		Models.UserProfile user = data.user;
		// Falls back from nickname to username, and below to the holder's accountName when both
		// are empty.
		String displayName = TextUtils.isEmpty(user.nickname)
				? user.username : user.nickname;
		holder.usernameView.setText(TextUtils.isEmpty(displayName)
				? holder.accountName : displayName);

		// Only non-empty fields are added, joined by newlines; when none are present the view
		// shows a dash.
		StringBuilder profile = new StringBuilder();
		if (!TextUtils.isEmpty(user.username)) {
			profile.append("用户名：").append(user.username);
		}
		if (!TextUtils.isEmpty(user.email)) {
			// The newline is added only after earlier text, so the summary never starts with a
			// blank line.
			if (profile.length() > 0) profile.append("\n");
			profile.append("邮箱：").append(user.email);
		}
		if (!TextUtils.isEmpty(user.phone)) {
			if (profile.length() > 0) profile.append("\n");
			profile.append("手机号：").append(user.phone);
		}
		if (!TextUtils.isEmpty(user.registeredAt)) {
			if (profile.length() > 0) profile.append("\n");
			profile.append("注册时间：").append(user.registeredAt);
		}
		holder.roleView.setText(profile.length() > 0 ? profile.toString() : "-");

		// The note count is formatted into the title resource, e.g. three notes pass 3.
		holder.statusView.setText(holder.activity.getString(
				R.string.user_data_view_notes_title, data.notes == null ? 0 : data.notes.size()));
		UserDataViewActivity activity = holder.activity;
		ViewGroup notesContainer = holder.statusContainer;
		List<Models.NoteItem> notes = data.notes;
		notesContainer.removeAllViews();
		if (notes != null && !notes.isEmpty()) {
			for (Models.NoteItem item : notes) {
				TextView titleView = new TextView(activity);
				titleView.setText(TextUtils.isEmpty(item.title) ? "（无标题）" : item.title);
				titleView.setTextColor(activity.getColor(R.color.black));
				titleView.setTextSize(14.0f);
				titleView.setPadding(0, activity.dp(6), 0, 0);
				notesContainer.addView(titleView);
				StringBuilder detail = new StringBuilder();
				// Content is trimmed before the length test, so content that is only whitespace
				// shows no snippet.
				String snippet = item.content == null ? "" : item.content.trim();
				if (!snippet.isEmpty()) {
					// 内容摘要最多显示 80 个字符
					if (snippet.length() > 80) {
						// A 100-character snippet becomes its first 80 characters followed by an
						// ellipsis.
						snippet = snippet.substring(0, 80) + "…";
					}
					detail.append(snippet);
				}
				if (!TextUtils.isEmpty(item.updatedAt)) {
					if (detail.length() > 0) detail.append("\n");
					detail.append("更新于 ").append(item.updatedAt);
				}
				// The grey detail line is added only when it has a snippet or an update time.
				if (detail.length() > 0) {
					TextView detailView = new TextView(activity);
					detailView.setText(detail.toString());
					detailView.setTextColor(activity.getColor(R.color.gray));
					detailView.setTextSize(12.0f);
					detailView.setPadding(0, activity.dp(2), 0, 0);
					notesContainer.addView(detailView);
				}
			}
		} else {
			notesContainer.addView(activity.createEmptyHint(activity.getString(R.string.user_data_view_empty)));
		}

		holder.createdView.setText(holder.activity.getString(
				R.string.user_data_view_todos_title, data.todos == null ? 0 : data.todos.size()));
		ViewGroup todosContainer = holder.createdContainer;
		List<Models.TodoItem> todos = data.todos;
		todosContainer.removeAllViews();
		if (todos != null && !todos.isEmpty()) {
			for (Models.TodoItem item : todos) {
				StringBuilder line = new StringBuilder();
				// Done items get a check mark and grey text; open items get a circle and black
				// text.
				line.append(item.done ? "✔ " : "○ ");
				line.append(TextUtils.isEmpty(item.text) ? "（无内容）" : item.text);
				// The completion time is shown only for done items. Progress, reminder and update
				// time each go on their own line when present.
				if (item.done && !TextUtils.isEmpty(item.completedAt)) {
					line.append("（已完成 ").append(item.completedAt).append("）");
				}
				if (!TextUtils.isEmpty(item.progress)) {
					line.append("\n进展：").append(item.progress);
				}
				if (!TextUtils.isEmpty(item.remindAt)) {
					line.append("\n提醒：").append(item.remindAt);
				}
				if (!TextUtils.isEmpty(item.updatedAt)) {
					line.append("\n更新于 ").append(item.updatedAt);
				}
				TextView todoView = new TextView(activity);
				todoView.setText(line.toString());
				todoView.setTextColor(item.done ? activity.getColor(R.color.gray) : activity.getColor(R.color.black));
				todoView.setTextSize(14.0f);
				todoView.setPadding(0, activity.dp(6), 0, 0);
				todosContainer.addView(todoView);
			}
		} else {
			todosContainer.addView(activity.createEmptyHint(activity.getString(R.string.user_data_view_empty)));
		}
	}
}
