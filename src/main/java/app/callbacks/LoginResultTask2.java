/*
 * Applies a LoginTask result on the UI thread. Mode 0 opens HomeActivity and finishes the login
 * screen, and shows an error on that screen if either step throws. Every other mode restores the
 * login button and clears the autoLoggingIn flag, logging any failure instead of throwing it.
 */
package app.callbacks;

import android.content.Intent;
import android.util.Log;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.ui.HomeActivity;
import com.zalreto.zalreto.ui.MainActivity;

/** 登录结果回调 */
public final class LoginResultTask2 implements Runnable {
    public final int mode;
    public final LoginTask owner;

    public LoginResultTask2(LoginTask owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                try {
                    owner.activity.startActivity(new Intent(owner.activity, HomeActivity.class));
                    owner.activity.finish();
                } catch (Exception e) {
                    Log.e("MainActivity", "enter home error", e);
                    // When the exception has no message, its class name is used instead.
                    String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                    MainActivity target = owner.activity;
                    target.showError("登录成功但进入主界面失败：" + msg);
                }
                return;
            default:
                try {
                    // All three UI resets sit in one try block, so a failure in one skips the rest
                    // and is only logged.
                    owner.activity.autoLoggingIn = false;
                    owner.activity.loginButton.setEnabled(true);
                    owner.activity.loginButton.setText(owner.activity.getString(R.string.login_button));
                } catch (Exception e) {
                    Log.e("MainActivity", "reset login ui error", e);
                }
        }
    }
}
