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

public final class RegisterClickListener implements View.OnClickListener { public final int action; public final RegisterActivity activity; public RegisterClickListener(RegisterActivity a, int ac) { action = ac; activity = a; } public void onClick(View v) { switch(action) {
    // The submitting flag blocks a second submit. The local named email holds the username input
    // and e holds the email. Checks run in order: username present, username pattern, reserved
    // names ignoring case, email present, email pattern, password rule, confirmation match. The
    // first failure shows its message and stops. Only when every check passes is the flag set, the
    // button disabled and relabelled, and an ApiCallTask in mode 3 started on a new thread.
    case 0: if (!activity.submitting) { String email = DrawableFactory.textOf(activity.usernameInput); String e = DrawableFactory.textOf(activity.emailInput); String p1 = activity.passwordInput.getText().toString(); String p2 = activity.confirmInput.getText().toString(); activity.errorText.setVisibility(View.GONE); if (TextUtils.isEmpty(email)) { activity.showError("请输入用户名"); break; } if (!RegisterActivity.USERNAME_PATTERN.matcher(email).matches()) { activity.showError("用户名须为 3-32 位字母或数字"); break; } for (String reserved : RegisterActivity.RESERVED_USERNAMES) { if (reserved.equalsIgnoreCase(email)) { activity.showError("非法用户名"); return; } } if (TextUtils.isEmpty(e)) { activity.showError("请输入邮箱"); break; } if (!RegisterActivity.EMAIL_PATTERN.matcher(e).matches()) { activity.showError("邮箱格式不正确"); break; } String pwdErr = TodoNoticeStore.validatePassword(p1); if (pwdErr != null) { activity.showError(pwdErr); break; } if (!p1.equals(p2)) { activity.showError("两次输入的密码不一致"); break; } activity.submitting = true; activity.registerButton.setEnabled(false); activity.registerButton.setText("注册中…"); (new Thread(new ApiCallTask(activity, email, p1, e, 3))).start(); } break;
    default: activity.finish();
} } }
