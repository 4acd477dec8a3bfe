/*
 * Applies the result of AutoLoginTask on the UI thread, chosen by kind. Kind 0 opens the home
 * screen and closes the login screen. Kind 1 reports that the saved login has expired. Any other
 * value clears autoLoggingIn and restores the login button.
 */
package app.callbacks;

import android.content.Intent;
import android.util.Log;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.ui.HomeActivity;
import com.zalreto.zalreto.ui.MainActivity;

public final class LoginResultTask implements Runnable {
    public final int kind;
    public final AutoLoginTask owner;

    public LoginResultTask(AutoLoginTask owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                try {
                    owner.activity.startActivity(new Intent(owner.activity, HomeActivity.class));
                    owner.activity.finish();
                } catch (Exception e) {
                    Log.e("MainActivity", "enter home error", e);
                    MainActivity mainActivity = owner.activity;
                    mainActivity.showError("自动登录成功但进入主界面失败：" + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
                }
                break;
            case 1:
                MainActivity mainActivity = owner.activity;
                mainActivity.showError("登录状态已失效，请重新登录");
                break;
            default:
                // Wrapped so that a failure while restoring the button is only logged.
                try {
                    owner.activity.autoLoggingIn = false;
                    owner.activity.loginButton.setEnabled(true);
                    owner.activity.loginButton.setText(owner.activity.getString(R.string.login_button));
                } catch (Exception e) {
                    Log.e("MainActivity", "reset login ui error", e);
                }
        }
    }
}
