/*
 * Deferred admin action that sets one account's status through the client singleton. As a
 * ThrowingTask it lets ZalretoException propagate to whatever runs it.
 */
package app.callbacks;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;

public final class AccountStatusAction implements ThrowingTask {
    public final Models.AccountItem account;
    public final int status;

    public AccountStatusAction(Models.AccountItem account, int status) {
        this.account = account;
        this.status = status;
    }

    @Override
    public final void run() throws ZalretoException {
        ZalretoClient.getInstance().adminSetStatus(account.id, status);
    }
}
