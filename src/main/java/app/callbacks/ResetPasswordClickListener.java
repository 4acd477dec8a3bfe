/*
 * Handles the reset-password screen's buttons. Action 0 checks the email and requests a
 * verification code on a new thread, action 1 checks the whole form and submits the reset on a new
 * thread, and any other value closes the screen. Each request has its own in-progress flag, so
 * asking for a code and submitting the reset do not block each other.
 */
package app.callbacks;

import android.text.TextUtils;
import android.view.View;

import com.zalreto.zalreto.reminder.TodoNoticeStore;
import graphics.DrawableFactory;
import com.zalreto.zalreto.ui.ResetPasswordActivity;

public final class ResetPasswordClickListener implements View.OnClickListener { public final int action; public final ResetPasswordActivity activity; public ResetPasswordClickListener(ResetPasswordActivity activity, int action) { this.action = action; this.activity = activity; } public void onClick(View v) { switch(action) {
    case 0:
        // resetting blocks repeated code requests while one is running.
        if (!activity.resetting) {
            String email = DrawableFactory.textOf(activity.emailInput);
            // The previous error is hidden first, so only the message from the current attempt
            // shows.
            activity.errorText.setVisibility(View.GONE);
            if (TextUtils.isEmpty(email)) { activity.showError("请输入邮箱"); break; }
            if (!ResetPasswordActivity.EMAIL_PATTERN.matcher(email).matches()) { activity.showError("邮箱格式不正确"); break; }
            // Set only after both email checks pass, together with disabling the get-code button.
            // The email goes to an ErrorToastTask in mode 19.
            activity.resetting = true;
            activity.getCodeButton.setEnabled(false);
            (new Thread(new ErrorToastTask(19, activity, email))).start();
        }
        break;
    case 1:
        // sending blocks repeated reset submits while one is running.
        if (!activity.sending) {
            String email = DrawableFactory.textOf(activity.emailInput);
            String code = DrawableFactory.textOf(activity.codeInput);
            String password = activity.newPasswordInput.getText().toString();
            String confirm = activity.confirmInput.getText().toString();
            activity.errorText.setVisibility(View.GONE);
            // The email is read and checked again here, so the reset does not depend on an earlier
            // code request from this screen.
            if (TextUtils.isEmpty(email)) { activity.showError("请输入邮箱"); break; }
            if (!ResetPasswordActivity.EMAIL_PATTERN.matcher(email).matches()) { activity.showError("邮箱格式不正确"); break; }
            if (TextUtils.isEmpty(code)) { activity.showError("请输入验证码"); break; }
            String pwdErr = TodoNoticeStore.validatePassword(password);
            if (pwdErr != null) { activity.showError(pwdErr); break; }
            if (!password.equals(confirm)) { activity.showError("两次输入的密码不一致"); break; }
            // Reached only after email, code, password rule and confirmation all pass. The first
            // failing check shows its message and stops. The reset then runs as ApiCallTask mode 4
            // with email, code and new password.
            activity.sending = true;
            activity.resetButton.setEnabled(false);
            activity.resetButton.setText("提交中…");
            (new Thread(new ApiCallTask(activity, email, code, password, 4))).start();
        }
        break;
    default: activity.finish();
} } }
