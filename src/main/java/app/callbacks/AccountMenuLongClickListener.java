/*
 * Opens the account action menu on a long press of an account entry, going through the same
 * showAccountMenu call as a normal tap.
 */
package app.callbacks;

import android.view.View;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.AccountManageActivity;

public final class AccountMenuLongClickListener implements View.OnLongClickListener {

    public final AccountManageActivity activity;
    public final Models.AccountItem account;

    public AccountMenuLongClickListener(AccountManageActivity activity, Models.AccountItem account) {
        this.activity = activity;
        this.account = account;
    }

    @Override
    public final boolean onLongClick(View view) {
        AccountManageActivity.showAccountMenu(activity, account);
        // Returning true consumes the long press, so no ordinary click is delivered after it.
        return true;
    }
}
