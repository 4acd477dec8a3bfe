/*
 * Runs one action that may throw, then reports back to the account screen once on its UI thread.
 * It passes the error message, or null when the action succeeded.
 */
package app.callbacks;

import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.AccountManageActivity;

public final class AccountActionTask implements Runnable {
    public final AccountManageActivity activity;
    public final ThrowingTask action;
    public final int mode;
    public final String role;

    public AccountActionTask(AccountManageActivity accountActivity, ThrowingTask throwingTask, int taskMode, String taskRole) {
        this.activity = accountActivity;
        this.action = throwingTask;
        this.mode = taskMode;
        this.role = taskRole;
    }

    @Override
    public void run() {
        String errorMessage = null;
        try {
            this.action.run();
        }
        catch (ZalretoException e) {
            errorMessage = e.getMessage();
        }
        // Reached after success and after a ZalretoException alike; a null message means no error
        // was caught.
        this.activity.runOnUiThread(new ResultDispatchTask(0, this, errorMessage));
    }
}
