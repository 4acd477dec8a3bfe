/*
 * Opens the read-only user data screen for one account when its row or button is tapped, passing
 * the account's username along so that screen knows whose data to show.
 */
package app.callbacks;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.AccountManageActivity;
import com.zalreto.zalreto.ui.UserDataViewActivity;

public final class AccountUserDataClickListener implements View.OnClickListener {

    public final AccountManageActivity activity;
    public final Models.AccountItem account;

    public AccountUserDataClickListener(AccountManageActivity activity, Models.AccountItem account) {
        this.activity = activity;
        this.account = account;
    }

    @Override
    public final void onClick(View v) {
        Context context = activity;
        Intent intent = new Intent(context, UserDataViewActivity.class);
        // The receiving screen must read the same "username" extra key, so a rename here has to be
        // made there too.
        intent.putExtra("username", account.username);
        context.startActivity(intent);
    }
}
