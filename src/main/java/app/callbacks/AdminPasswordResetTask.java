/*
 * ThrowingTask that resets an account's password through ZalretoClient, using the account id and
 * new password given at construction.
 */
package app.callbacks;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;

public final class AdminPasswordResetTask implements ThrowingTask {

    public final Models.AccountItem account;
    public final String newPassword;

    public AdminPasswordResetTask(Models.AccountItem account, String newPassword) {
        this.account = account;
        this.newPassword = newPassword;
    }

    @Override
    public final void run() throws ZalretoException {
        // A ZalretoException from the client propagates to whatever runs the task.
        ZalretoClient.getInstance().adminResetPassword(account.id, newPassword);
    }
}
