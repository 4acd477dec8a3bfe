/*
 * Carries out the choice made in an account's action menu. The dialog row index is first mapped to
 * an option code, then each code either opens the data screen or shows a confirmation dialog. The
 * positive button of each confirmation hands the work to a separate listener for the admin toggle,
 * password reset, enable or disable, and delete. The activity, account and the setAdmin flag are
 * captured when the menu is built.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.theme.PasswordToggle;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.AccountManageActivity;
import com.zalreto.zalreto.ui.UserDataViewActivity;

import java.util.ArrayList;
import java.util.List;

public final class AccountMenuDialogListener implements DialogInterface.OnClickListener {

    public final AccountManageActivity activity;
    public final List options;
    public final Models.AccountItem account;
    public final boolean setAdmin;

    public AccountMenuDialogListener(AccountManageActivity activity, ArrayList list, Models.AccountItem account, boolean setAdmin) {
        this.activity = activity;
        this.options = list;
        this.account = account;
        this.setAdmin = setAdmin;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Options: 0 view data, 1 admin toggle, 2 reset password, 3 enable/disable, 4 delete
        int option = (Integer) options.get(which);
        switch (option) {
            case 0: {
                // Same navigation as AccountUserDataClickListener: the username goes in the
                // "username" extra.
                Context context = activity;
                Intent intent = new Intent(context, UserDataViewActivity.class);
                intent.putExtra("username", account.username);
                context.startActivity(intent);
                break;
            }
            case 1: {
                // The confirmation offers to grant admin when setAdmin is false and to revoke it
                // when it is true; that direction is what AdminToggleConfirmListener receives.
                boolean makeAdmin = !setAdmin;
                new AlertDialog.Builder(activity)
                        .setTitle(makeAdmin ? R.string.account_manage_set_admin_title
                                : R.string.account_manage_unset_admin_title)
                        .setMessage(activity.getString(makeAdmin ? R.string.account_manage_set_admin_confirm
                                : R.string.account_manage_unset_admin_confirm, account.username))
                        .setNegativeButton(R.string.account_manage_cancel, null)
                        .setPositiveButton(R.string.account_manage_ok,
                                new AdminToggleConfirmListener(activity, account, makeAdmin))
                        .show();
                break;
            }
            case 2: {
                // The new password is typed into a single-line masked field with a visibility
                // toggle; ResetPasswordConfirmListener reads it from this same EditText when OK is
                // pressed.
                EditText input = new EditText(activity);
                input.setSingleLine(true);
                input.setHint(R.string.account_manage_reset_pwd_hint);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                PasswordToggle.attach(input);
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                // Padding is 20dp on the sides and 8dp on top, converted to pixels so it looks the
                // same at any screen density.
                layout.setPadding(activity.dpToPx(20), activity.dpToPx(8), activity.dpToPx(20), 0);
                layout.addView(input);
                new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.account_manage_reset_pwd_title, account.username))
                        .setView(layout)
                        .setNegativeButton(R.string.account_manage_cancel, null)
                        .setPositiveButton(R.string.account_manage_ok,
                                new ResetPasswordConfirmListener(activity, input, account))
                        .show();
                break;
            }
            case 3: {
                // The action is the opposite of the account's current state: an enabled account is
                // offered disabling, and a disabled one enabling.
                boolean disable = !account.isDisabled();
                new AlertDialog.Builder(activity)
                        .setTitle(disable ? R.string.account_manage_disable_title
                                : R.string.account_manage_enable_title)
                        .setMessage(activity.getString(disable ? R.string.account_manage_disable_confirm
                                : R.string.account_manage_enable_confirm, account.username))
                        .setNegativeButton(R.string.account_manage_cancel, null)
                        .setPositiveButton(R.string.account_manage_ok,
                                new AccountDisableConfirmListener(activity, account, disable))
                        .show();
                break;
            }
            case 4:
                // Delete does nothing while the screen is loading. Otherwise it refuses the user's
                // own account and admin accounts with a toast before any confirmation appears, in
                // that order.
                if (!activity.loading) {
                    if (AccountManageActivity.isSelf(account)) {
                        Toast.makeText(activity, R.string.account_manage_self_protected, Toast.LENGTH_SHORT).show();
                    } else if (account.isAdmin()) {
                        Toast.makeText(activity, R.string.account_manage_admin_protected, Toast.LENGTH_SHORT).show();
                    } else {
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.account_manage_delete_title)
                                .setMessage(activity.getString(R.string.account_manage_delete_confirm, account.username))
                                .setNegativeButton(R.string.account_manage_cancel, null)
                                .setPositiveButton(R.string.account_manage_ok,
                                        new DeleteAccountConfirmListener(activity, account))
                                .show();
                    }
                }
                break;
            default:
                Toast.makeText(activity, R.string.account_manage_admin_protected, Toast.LENGTH_SHORT).show();
        }
    }
}
