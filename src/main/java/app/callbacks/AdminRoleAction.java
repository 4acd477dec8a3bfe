/*
 * Sets one account's role to the given string on the server. Nothing is sent until run is called,
 * so it can be handed to AccountActionTask as a ThrowingTask.
 */
package app.callbacks;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;

public final class AdminRoleAction implements ThrowingTask {
    public final Models.AccountItem account;
    public final String role;

    public AdminRoleAction(Models.AccountItem account, String role) {
        this.account = account;
        this.role = role;
    }

    @Override
    public void run() throws ZalretoException {
        ZalretoClient.getInstance().adminSetRole(this.account.id, this.role);
    }
}
