/*
 * Deferred admin action that deletes one user account by id through the client singleton. As a
 * ThrowingTask it lets ZalretoException reach its runner.
 */
package app.callbacks;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;

public final class AccountDeleteAction implements ThrowingTask {
    public final Models.AccountItem account;

    public AccountDeleteAction(Models.AccountItem account) {
        this.account = account;
    }

    @Override
    public final void run() throws ZalretoException {
        ZalretoClient.getInstance().adminDeleteUser(account.id);
    }
}
