/*
 * Fetches the feedback message list on a worker thread and posts the list back to the UI thread in
 * ResultDispatchTask 2, or the exception in ResultDispatchTask 3.
 */
package app.callbacks;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.AdminFeedbackActivity;

import java.util.List;

/**
 * 后台拉取反馈消息列表并回到主线程处理结果的任务类
 */
public final class AdminFeedbackLoader implements Runnable {
	public final AdminFeedbackActivity activity;
	public AdminFeedbackLoader(AdminFeedbackActivity activity) { this.activity = activity; }
	@Override
	public final void run() {
		try {
			List<Models.MessageItem> list = ZalretoClient.getInstance().messageList();
			activity.runOnUiThread(new ResultDispatchTask(2, this, list));
		} catch (ZalretoException e) {
			// Only the client's own exception is caught; any other runtime error ends the thread
			// without a UI callback.
			activity.runOnUiThread(new ResultDispatchTask(3, this, e));
		}
	}
}
