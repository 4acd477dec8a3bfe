/*
 * Closes the account management screen when the action code is 0 and reloads the account list for
 * any other code.
 */
package app.callbacks;

import android.view.View;

import com.zalreto.zalreto.ui.AccountManageActivity;

/** 账号管理点击 */
public final class AccountManageClickListener implements View.OnClickListener {
    public final int action;
    public final AccountManageActivity activity;

    public AccountManageClickListener(AccountManageActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                activity.finish();
                return;
            default:
                activity.loadAccounts();
        }
    }
}
