/*
 * Positive-button handler of an account delete confirmation: it passes a delete action for the
 * chosen account to the activity's shared runner, along with the success message resource and the
 * username as its format argument.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.AccountManageActivity;

// 删除确认回调
public final class AccountDeleteConfirmListener implements DialogInterface.OnClickListener {
    public final AccountManageActivity activity;
    public final Models.AccountItem account;

    public AccountDeleteConfirmListener(AccountManageActivity activity, Models.AccountItem account) {
        this.activity = activity;
        this.account = account;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.runAccountAction(new AccountDeleteAction(account),
                R.string.account_manage_delete_success, account.username);
    }
}
