/*
 * Carries one deferred step for several screens, selected by mode, and owner, first and second
 * mean different things in each mode. Modes 0 and 2 call the network client and pass the outcome
 * back to the owner's thread as a further task. The other modes apply a result that is already
 * known: the account list, sync or login errors, and the merged notice list. Every cast is
 * unchecked, so the arguments must match the mode.
 */
package app.events;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import app.callbacks.AccountListLoader;
import app.callbacks.AutoLoginTask;
import app.callbacks.FeedbackResultRunnable;
import app.callbacks.HomeLoadAllTask;
import app.callbacks.LoginTask;
import app.callbacks.NoticeDateComparator;
import app.callbacks.NoticesLoader;
import app.callbacks.ResultDispatchTask;
import app.callbacks.SyncTask;
import app.crash.DispatchRunnable;
import app.todo.TodoNoticeEntry;
import app.todo.TodoNoticeStore;
import com.zalreto.zalreto.R;
import com.zalreto.zalreto.floatball.FloatBallService;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.FeedbackActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BackgroundJob implements Runnable {

	public final int mode; 
	public final Object owner;
	public final Object first;
	public final Object second;

	public BackgroundJob(Object owner, Object first, Object second, int mode) {
		this.mode = mode;
		this.owner = owner;
		this.first = first;
		this.second = second;
	}

	@Override
	public final void run() {
		switch (mode) {
		case 0: {
			FloatBallService service = (FloatBallService) owner;
			String title = (String) first;
			String content = (String) second;
			try {
				ZalretoClient.getInstance().noteCreate(title, content);
				// Success posts DispatchRunnable 1 and failure posts ToastOrServiceTask 0, both to
				// the service handler with this job attached.
				service.handler.post(new DispatchRunnable(1, this));
			} catch (ZalretoException e) {
				service.handler.post(new ToastOrServiceTask(0, this, e));
			}
			break;
		}
		case 1: {
			AccountListLoader al = (AccountListLoader) owner;
			String err = (String) first;
			al.activity.loading = false;
			// On error the current accounts stay in place and only the loading flag clears; on
			// success the list is replaced entirely by second.
			if (err != null) {
				al.activity.refreshList();
				Context ctx = al.activity;
				Toast.makeText(ctx, ctx.getString(R.string.account_manage_load_failed, err), Toast.LENGTH_SHORT).show();
			} else {
				al.activity.accounts.clear();
				al.activity.accounts.addAll((List) second);
				al.activity.refreshList();
			}
			break;
		}
		case 2: {
			FeedbackActivity fa = (FeedbackActivity) owner;
			String title = (String) first;
			String content = (String) second;
			try {
				ZalretoClient.getInstance().messageAdd(
					"用户反馈",
					title,
					content);
				fa.runOnUiThread(new FeedbackResultRunnable(this, 0));
			} catch (ZalretoException e) {
				fa.runOnUiThread(new ResultDispatchTask(5, this, e));
			} finally {
				// The finally block always posts result 1 after either the success task or the
				// error task, so each send produces exactly two posts.
				fa.runOnUiThread(new FeedbackResultRunnable(this, 1));
			}
			break;
		}
		case 3: {
			SyncTask st = (SyncTask) owner;
			// Both pull-to-refresh spinners stop before the toast appears.
			st.activity.notesRefresh.setRefreshing(false);
			st.activity.todosRefresh.setRefreshing(false);
			String errMsg = (String) first;
			// The message is first unless it is null or empty, in which case second is used; first
			// "" with second "timeout" shows "timeout".
			String detail = TextUtils.isEmpty(errMsg) ? (String) second : errMsg;
			Toast.makeText(st.activity, "同步失败：" + detail, Toast.LENGTH_LONG).show();
			break;
		}
		case 4: {
			HomeLoadAllTask lt = (HomeLoadAllTask) owner;
			String errMsg = (String) first;
			String detail = TextUtils.isEmpty(errMsg) ? (String) second : errMsg;
			Toast.makeText(lt.activity, "同步失败：" + detail, Toast.LENGTH_LONG).show();
			break;
		}
		case 5: {
			AutoLoginTask at = (AutoLoginTask) owner;
			String errMsg = (String) first;
			String detail = TextUtils.isEmpty(errMsg) ? (String) second : errMsg;
			at.activity.showError("自动登录失败：" + detail);
			break;
		}
		case 6: {
			LoginTask lt = (LoginTask) owner;
			String errMsg = (String) first;
			String detail = TextUtils.isEmpty(errMsg) ? (String) second : errMsg;
			lt.activity.showError("登录失败：" + detail);
			break;
		}
		default: {
			NoticesLoader nl = (NoticesLoader) owner;
			List<Models.NoticeItem> serverNotices = (List<Models.NoticeItem>) first;
			List<Models.TodoNoticeItem> todoNotices = (List<Models.TodoNoticeItem>) second;
			nl.activity.items.clear();
			
			// 转换并分类通知
			List<Models.NoticeItem> allItems = new ArrayList<>();
			if (serverNotices != null) {
					for (Models.NoticeItem n : serverNotices) {
						n.source = 0;
						allItems.add(n);
					}
				}
				if (todoNotices != null) {
					for (Models.TodoNoticeItem t : todoNotices) {
						Models.NoticeItem n = new Models.NoticeItem();
						n.source = 1;
						n.id = t.id;
						n.todoId = t.todoId;
						n.title = nl.activity.getString(R.string.todo_notice_title);
						n.content = nl.activity.getString(R.string.todo_notice_content, t.text, t.remindAt);
						n.createdAt = t.triggeredAt;
						n.isRead = t.read;
						allItems.add(n);
					}
				}
				
				// 加载尚未同步到服务器的本地待办提醒
				List<TodoNoticeEntry> localEntries = new ArrayList<>();
				synchronized (TodoNoticeStore.class) {
					List<TodoNoticeEntry> entries = TodoNoticeStore.loadEntries(nl.activity);
					for (TodoNoticeEntry entry : entries) {
						if (entry.serverId <= 0) {
							localEntries.add(entry);
						}
					}
				}
					for (TodoNoticeEntry entry : localEntries) {
						Models.NoticeItem ln = new Models.NoticeItem();
						ln.source = 2;
						// The local id is negated, so local id 7 shows as -7, and the original
						// value is kept in localRefId.
						ln.id = -entry.localId;
						ln.todoId = entry.todoId;
						ln.localRefId = entry.localId;
						ln.remindAt = entry.content;
						ln.title = nl.activity.getString(R.string.todo_notice_title);
						ln.content = nl.activity.getString(R.string.todo_notice_content, entry.title, entry.content);
						ln.createdAt = TodoNoticeStore.formatTime(entry.remindTime);
						ln.isRead = !entry.active;
						allItems.add(ln);
					}
				
				// 按时间排序
				Collections.sort(allItems, new NoticeDateComparator());
				
				// The sort runs over the merged list, so all three sources interleave by
				// NoticeDateComparator. The items were cleared before merging and are refilled
				// here, and only then is the adapter notified.
				nl.activity.items.addAll(allItems);
				nl.activity.adapter.notifyDataSetChanged();
				nl.activity.updateEmptyView();
			break;
		}

		}
	}

}
