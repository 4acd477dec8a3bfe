/*
 * Handles a choice in the account picker. The tapped index selects both the account and its label,
 * which become the activity's target and the text of its target view. The two lists must be
 * parallel and match the dialog's items.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.PublishNoticeActivity;

import java.util.ArrayList;
import java.util.List;

public final class AccountPickClickListener implements DialogInterface.OnClickListener {
    public final PublishNoticeActivity activity;
    public final List accounts;
    public final List labels;

    public AccountPickClickListener(PublishNoticeActivity activity, ArrayList accounts, ArrayList labels) {
        this.activity = activity;
        this.accounts = accounts;
        this.labels = labels;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is the tapped item's index. If the lists were out of step, one account's label
        // would be shown for another account.
        Models.AccountItem selected = (Models.AccountItem) accounts.get(which);
        activity.selectedUser = selected;
        activity.tvTarget.setText((CharSequence) labels.get(which));
        // Dismisses explicitly so the dialog closes on the first pick.
        dialog.dismiss();
    }
}
