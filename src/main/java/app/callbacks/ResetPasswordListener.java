/*
 * Handles the confirm button of a password-reset dialog. It reads the new password from the
 * dialog's input, checks it locally, and only then queues the reset through the account screen's
 * action runner.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.AccountManageActivity;

import com.zalreto.zalreto.reminder.TodoNoticeStore;
import app.util.ViewUtils;

public final class ResetPasswordListener implements DialogInterface.OnClickListener {
    public final AccountManageActivity activity;
    public final EditText input;
    public final Models.AccountItem account;

    public ResetPasswordListener(final AccountManageActivity activity, final EditText input, final Models.AccountItem account) {
        this.activity = activity;
        this.input = input;
        this.account = account;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        String password;
        // A null Editable becomes an empty string, so validatePassword always receives a non-null
        // value.
        if (this.input.getText() == null) {
            password = "";
        }
        else {
            password = ViewUtils.textOf(this.input);
        }
        // validatePassword returns null for an acceptable password and a message otherwise. When a
        // message comes back it is shown as a toast and no reset request is made.
        final String error = TodoNoticeStore.validatePassword(password);
        if (error != null) {
            Toast.makeText(this.activity, error, Toast.LENGTH_SHORT).show();
            return;
        }
        // The username is passed as the argument of the reset-done message.
        this.activity.runAccountAction(new AdminPasswordResetTask(this.account, password), R.string.account_manage_reset_pwd_done, this.account.username);
    }
}
