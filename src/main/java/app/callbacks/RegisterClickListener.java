/*
 * Handles the registration screen's buttons: action 0 checks the form and starts a background
 * registration, and any other value closes the screen.
 */
package app.callbacks;

import android.text.TextUtils;
import android.view.View;

import com.zalreto.zalreto.reminder.TodoNoticeStore;
import graphics.DrawableFactory;
import com.zalreto.zalreto.ui.RegisterActivity;

public final class RegisterClickListener implements View.OnClickListener { public final int action; public final RegisterActivity activity; public RegisterClickListener(RegisterActivity activity, int action) { this.action = action; this.activity = activity; } public void onClick(View v) { switch(action) {
    // The submitting flag blocks a second submit. Checks run in order: username present, username pattern, reserved
    // names ignoring case, email present, email pattern, password rule, confirmation match. The
    // first failure shows its message and stops. Only when every check passes is the flag set, the
    // button disabled and relabelled, and an ApiCallTask in mode 3 started on a new thread.
    case 0: if (!activity.submitting) { String username = DrawableFactory.textOf(activity.usernameInput); String email = DrawableFactory.textOf(activity.emailInput); String password = activity.passwordInput.getText().toString(); String confirm = activity.confirmInput.getText().toString(); activity.errorText.setVisibility(View.GONE); if (TextUtils.isEmpty(username)) { activity.showError("请输入用户名"); break; } if (!RegisterActivity.USERNAME_PATTERN.matcher(username).matches()) { activity.showError("用户名须为 3-32 位字母或数字"); break; } for (String reserved : RegisterActivity.RESERVED_USERNAMES) { if (reserved.equalsIgnoreCase(username)) { activity.showError("非法用户名"); return; } } if (TextUtils.isEmpty(email)) { activity.showError("请输入邮箱"); break; } if (!RegisterActivity.EMAIL_PATTERN.matcher(email).matches()) { activity.showError("邮箱格式不正确"); break; } String pwdErr = TodoNoticeStore.validatePassword(password); if (pwdErr != null) { activity.showError(pwdErr); break; } if (!password.equals(confirm)) { activity.showError("两次输入的密码不一致"); break; } activity.submitting = true; activity.registerButton.setEnabled(false); activity.registerButton.setText("注册中…"); (new Thread(new ApiCallTask(activity, username, password, email, 3))).start(); } break;
    default: activity.finish();
} } }
