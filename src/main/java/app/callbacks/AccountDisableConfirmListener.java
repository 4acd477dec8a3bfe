/*
 * Confirm handler that changes one account's status through the account screen's shared action
 * runner.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.AccountManageActivity;

public final class AccountDisableConfirmListener implements DialogInterface.OnClickListener {
    public final AccountManageActivity activity;
    public final Models.AccountItem account;
    public final boolean disable;

    public AccountDisableConfirmListener(final AccountManageActivity activity, final Models.AccountItem account, final boolean disable) {
        this.activity = activity;
        this.account = account;
        this.disable = disable;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        final AccountManageActivity activity = this.activity;
        final Models.AccountItem account = this.account;
        // The boolean becomes 1 or 0 for AccountStatusAction. The same value chooses which of the
        // two done messages is shown.
        final int status = this.disable ? 1 : 0;
        activity.getClass();
        // The username fills the argument of the chosen message.
        activity.runAccountAction(new AccountStatusAction(account, status), (status == 1) ? R.string.account_manage_disable_done : R.string.account_manage_enable_done, account.username);
    }
}
