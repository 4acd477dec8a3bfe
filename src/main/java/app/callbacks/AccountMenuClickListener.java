/*
 * Opens the action menu for one account when its entry is tapped, through the same showAccountMenu
 * call used for a long press.
 */
package app.callbacks;

import android.view.View;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.AccountManageActivity;

public final class AccountMenuClickListener implements View.OnClickListener {

    public final AccountManageActivity activity;
    public final Models.AccountItem account;

    public AccountMenuClickListener(AccountManageActivity activity, Models.AccountItem account) {
        this.activity = activity;
        this.account = account;
    }

    @Override
    public final void onClick(View v) {
        AccountManageActivity.showAccountMenu(activity, account);
    }
}
