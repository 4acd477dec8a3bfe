/*
 * Loads one account's view data by username and binds it onto the views the loader was given. The
 * constructor captures the activity along with the title, info, role and created-time views and
 * their rows. run() makes the client call and then posts one of two tasks: a UserDataBinder that
 * reads those captured fields, or an ErrorToastTask in mode 21 carrying the failure.
 */
package app.callbacks;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.UserDataViewActivity;

public final class AccountViewLoader implements Runnable {
    public final UserDataViewActivity activity;
    public final String username;
    public final TextView titleText;
    public final TextView infoText;
    public final TextView infoRole;
    public final LinearLayout infoRoleRow;
    public final TextView infoCreated;
    public final LinearLayout infoCreatedRow;

    public AccountViewLoader(UserDataViewActivity activity, final String username, final TextView titleText, final TextView infoText, final TextView infoRole, final LinearLayout infoRoleRow, final TextView infoCreated, final LinearLayout infoCreatedRow) {
        this.activity = activity;
        this.username = username;
        this.titleText = titleText;
        this.infoText = infoText;
        this.infoRole = infoRole;
        this.infoRoleRow = infoRoleRow;
        this.infoCreated = infoCreated;
        this.infoCreatedRow = infoCreatedRow;
    }

    @Override
    public final void run() {
        final Activity activity = this.activity;
        try {
            Models.SyncData data = ZalretoClient.getInstance().accountViewData(this.username);
            // The binder receives this loader so it can reach the captured views. View updates
            // have to happen on the UI thread, which is why the result goes through runOnUiThread.
            activity.runOnUiThread(new UserDataBinder(this, data));
        } catch (ZalretoException e) {
            activity.runOnUiThread(new ErrorToastTask(21, this, e));
        }
    }
}
