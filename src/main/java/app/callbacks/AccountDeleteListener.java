/*
 * First confirmation step for deleting an account: clicking it opens a second dialog instead of
 * deleting anything.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.AccountManageActivity;

public final class AccountDeleteListener implements DialogInterface.OnClickListener {
    public final AccountManageActivity activity;
    public final Models.AccountItem account;

    public AccountDeleteListener(final AccountManageActivity activity, final Models.AccountItem account) {
        this.activity = activity;
        this.account = account;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        final AccountManageActivity activity = this.activity;
        final Models.AccountItem account = this.account;
        activity.getClass();
        // The second dialog names the account by username. Only its final button reaches
        // AccountDeleteConfirmListener; cancel has a null listener and just closes the dialog. Two
        // taps are therefore needed before any deletion starts.
        new AlertDialog.Builder(activity).setTitle(R.string.account_manage_delete_title2).setMessage(activity.getString(R.string.account_manage_delete_confirm2, account.username)).setNegativeButton(R.string.account_manage_cancel, null).setPositiveButton(R.string.account_manage_delete_final_btn, new AccountDeleteConfirmListener(activity, account)).show();
    }
}
