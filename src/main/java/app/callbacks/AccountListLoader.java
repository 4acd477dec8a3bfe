/*
 * Loads the account list on a background thread and hands the list and any error to the UI thread
 * together in one BackgroundJob in mode 1.
 */
package app.callbacks;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.AccountManageActivity;
import app.events.BackgroundJob;

import java.util.List;

/** AccountManageActivity account-list loader. */
public final class AccountListLoader implements Runnable {
    public final AccountManageActivity activity;
    public AccountListLoader(AccountManageActivity activity) { this.activity = activity; }
    public void run() {
        String error = null;
        List<Models.AccountItem> list = null;
        // On ZalretoException the list stays null and the error holds its message. On success the
        // error stays null. Other exceptions are not caught here.
        try { list = ZalretoClient.getInstance().accountList(); }
        catch (ZalretoException e) { error = e.getMessage(); }
        final List<Models.AccountItem> finalList = list;
        final String finalError = error;
        activity.runOnUiThread(new BackgroundJob(this, finalError, finalList, 1));
    }
}
