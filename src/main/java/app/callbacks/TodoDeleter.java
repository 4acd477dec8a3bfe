package app.callbacks;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.HomeActivity;

/**
 * 后台删除待办并回到主线程处理结果的任务类
 */
public final class TodoDeleter implements Runnable {
	public final HomeActivity activity;
	public final Models.TodoItem todo;

	public TodoDeleter(HomeActivity activity, Models.TodoItem todo) {
		this.activity = activity;
		this.todo = todo;
	}

	@Override
	public final void run() {
		try {
			// The success callback is posted only after the server call returns without throwing.
			ZalretoClient.getInstance().todoDelete(todo.id);
			activity.runOnUiThread(new TodoDeleteResultTask(this));
		} catch (ZalretoException e) {
			activity.runOnUiThread(new ResultDispatchTask(25, this, e));
		}
	}
}
