/*
 * Runs on a background thread and posts one of two ErrorToastTask results to the UI thread. Code 9
 * carries the account list on success. Code 10 carries the client exception on failure.
 */
package app.callbacks;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.PublishNoticeActivity;

import java.util.List;

/** Loads accounts in background, then dispatches the result back onto the UI thread. */
public final class AccountLoadTask implements Runnable {
    public final PublishNoticeActivity activity;

    public AccountLoadTask(PublishNoticeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        PublishNoticeActivity self = activity;
        try {
            List<Models.AccountItem> accounts = ZalretoClient.getInstance().accountList();
            self.runOnUiThread(new ErrorToastTask(9, this, accounts));
        } catch (ZalretoException ex) {
            self.runOnUiThread(new ErrorToastTask(10, this, ex));
        }
    }
}
