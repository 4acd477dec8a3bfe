package app.callbacks;

import android.app.Activity;

import app.crash.DispatchRunnable;
import app.events.BackgroundJob;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.NoticesActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于通知中心页面后台异步拉取系统通知与待办提醒的包装类
 */
public final class NoticesLoader implements Runnable {
	public final NoticesActivity activity;
	public NoticesLoader(NoticesActivity a) { activity = a; }
	@Override
	public final void run() {
		Activity a = activity;
		try {
			List<Models.NoticeItem> notices = ZalretoClient.getInstance().noticeList();
			List<Models.TodoNoticeItem> todoNotices;
			try {
				todoNotices = ZalretoClient.getInstance().todoNoticeList();
			} catch (ZalretoException e) {
				todoNotices = new ArrayList<>();
			}
			a.runOnUiThread(new BackgroundJob(this, notices, todoNotices, 7));
		} catch (ZalretoException e) {
			a.runOnUiThread(new ErrorToastTask(2, this, e));
		} finally {
			// The finally block posts DispatchRunnable 7 after either outcome, even when an
			// uncaught error escapes.
			a.runOnUiThread(new DispatchRunnable(7, this));
		}
	}
}
