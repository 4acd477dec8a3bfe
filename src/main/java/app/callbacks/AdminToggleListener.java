/*
 * Confirm handler for a dialog that grants or revokes the admin role on one account, using the
 * account screen's shared action runner.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.AccountManageActivity;

public final class AdminToggleListener implements DialogInterface.OnClickListener {
    public final AccountManageActivity activity;
    public final Models.AccountItem account;
    public final boolean grant;

    public AdminToggleListener(AccountManageActivity activity, final Models.AccountItem account, final boolean grant) {
        this.activity = activity;
        this.account = account;
        this.grant = grant;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        // The grant flag maps to the role string sent with the action. The same string picks the
        // message: true gives the set-admin done text and false the unset-admin done text.
        final String role = this.grant ? "admin" : "user";
        final AccountManageActivity activity = this.activity;
        final Models.AccountItem account = this.account;
        activity.getClass();
        // runAccountAction receives the account's username as the argument for the success
        // message.
        activity.runAccountAction(new AdminRoleAction(account, role), "admin".equalsIgnoreCase(role) ? R.string.account_manage_set_admin_done : R.string.account_manage_unset_admin_done, account.username);
    }
}
