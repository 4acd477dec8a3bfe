/*
 * Dispatches the login screen's buttons by kind. Kind 0 checks the input and starts a login on a
 * background thread, kind 1 opens registration, and any other value opens password reset. The
 * login path shares the activity's autoLoggingIn flag, so a tap is ignored while an automatic or
 * manual login is in progress.
 */
package app.callbacks;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import graphics.DrawableFactory;
import com.zalreto.zalreto.ui.MainActivity;
import com.zalreto.zalreto.ui.RegisterActivity;
import com.zalreto.zalreto.ui.ResetPasswordActivity;

public final class MainClickListener implements View.OnClickListener {

    public final int kind;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                if (mainActivity.autoLoggingIn) {
                    return;
                }
                String username = DrawableFactory.readText(mainActivity.usernameInput);
                String password = mainActivity.passwordInput.getText().toString();
                // Any earlier error message is hidden before each new attempt.
                mainActivity.errorView.setVisibility(View.GONE);
                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                    mainActivity.showError("请输入用户名和密码");
                    return;
                }
                // The flag and the disabled button are set before the thread starts, so a quick
                // second tap cannot start a second LoginTask.
                mainActivity.autoLoggingIn = true;
                mainActivity.loginButton.setEnabled(false);
                mainActivity.loginButton.setText("登录中…");
                new Thread(new app.callbacks.LoginTask(mainActivity, username, password)).start();
                break;
            case 1:
                activity.startActivity(new Intent(activity, RegisterActivity.class));
                break;
            default:
                activity.startActivity(new Intent(activity, ResetPasswordActivity.class));
                break;
        }
    }
}
