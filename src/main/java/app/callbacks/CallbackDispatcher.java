/*
 * A Runnable whose meaning depends on the mode given at construction, with target cast to the type
 * that mode expects: a HomeUiTask for mode 0 and a ProfileActivity otherwise. The int value is
 * passed on unchanged in both branches.
 */
package app.callbacks;

import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.HomeActivity;
import com.zalreto.zalreto.ui.ProfileActivity;

import app.todo.TodoTaskRunnable;

public final class CallbackDispatcher implements Runnable {
    public final int mode;
    public final Object target;
    public final int value;

    public CallbackDispatcher(final Object target, final int value, final int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        // Mode 0 updates the home badge; any other mode loads the unread notice count for the profile screen.
        switch (this.mode) {
            case 0: {
                HomeActivity.updateNoticeBadge(((HomeUiTask) this.target).activity, value);
                return;
            }
            default: {
                try {
                    // This branch calls the client directly. If the call throws, the exception is
                    // dropped and nothing is posted.
                    final long noticeUnreadCount = ZalretoClient.getInstance().noticeUnreadCount();
                    ProfileActivity.postIfCurrent((ProfileActivity)this.target, value, new TodoTaskRunnable(3, noticeUnreadCount, this));
                }
                catch (ZalretoException ex) {}
                return;
            }
        }
    }
}
