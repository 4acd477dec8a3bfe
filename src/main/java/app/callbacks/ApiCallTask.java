package app.callbacks;

import android.app.Activity;

import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.GeneralSettingsActivity;
import com.zalreto.zalreto.ui.MessageEditActivity;
import com.zalreto.zalreto.ui.RegisterActivity;
import com.zalreto.zalreto.ui.ResetPasswordActivity;

public final class ApiCallTask implements Runnable {
    public final int kind;
    public final Activity activity;
    /**
     * The meaning of the three strings depends on kind. For kind 0, ProfileSaveTask stores primary
     * into the session.
     */
    public final String primary;
    public final String secondary;
    public final String tertiary;

    public ApiCallTask(Activity activity, String primary, String secondary, String tertiary, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
    }

    @Override
    public final void run() {
        long info;
        int kind = this.kind;
        String tertiary = this.tertiary;
        String secondary = this.secondary;
        String primary = this.primary;
        Activity activity = this.activity;
        switch (kind) {
            case 0:
                try {
                    ZalretoClient.getInstance().profileUpdate(primary, secondary, tertiary);
                    ((GeneralSettingsActivity) activity).runOnUiThread(new ProfileSaveTask(this, 0));
                } catch (ZalretoException e) {
                    ((GeneralSettingsActivity) activity).runOnUiThread(new ResultDispatchTask(9, this, e));
                } finally {
                    ((GeneralSettingsActivity) activity).runOnUiThread(new ProfileSaveTask(this, 1));
                }
                break;
            case 2:
                try {
                    ZalretoClient.getInstance().messageAdd(primary, secondary, tertiary);
                    ((MessageEditActivity) activity).runOnUiThread(new MessageSubmitResultTask(this, 0));
                } catch (ZalretoException e) {
                    ((MessageEditActivity) activity).runOnUiThread(new ResultDispatchTask(28, this, e));
                } finally {
                    ((MessageEditActivity) activity).runOnUiThread(new MessageSubmitResultTask(this, 1));
                }
                break;
            case 3:
                try {
                    ZalretoClient.getInstance().register(primary, secondary, tertiary);
                    ((RegisterActivity) activity).runOnUiThread(new RegisterResultTask(this, 0));
                } catch (ZalretoException e) {
                    ((RegisterActivity) activity).runOnUiThread(new ErrorToastTask(16, this, e));
                } finally {
                    ((RegisterActivity) activity).runOnUiThread(new RegisterResultTask(this, 1));
                }
                break;
            // Any kind other than 0, 2 and 3 lands here and is handled as a password reset
            // confirmation.
            default:
                try {
                    ZalretoClient.getInstance().resetConfirm(primary, secondary, tertiary);
                    ((ResetPasswordActivity) activity).runOnUiThread(new ResetPasswordResultTask(this, 0));
                } catch (ZalretoException e) {
                    ((ResetPasswordActivity) activity).runOnUiThread(new ErrorToastTask(20, this, e));
                } finally {
                    ((ResetPasswordActivity) activity).runOnUiThread(new ResetPasswordResultTask(this, 1));
                }
        }
    }
}
