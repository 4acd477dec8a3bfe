/*
 * Robolectric tests of the account screens against the stub server: registering and returning to
 * login, errors shown while registering, resetting a password with the emailed code, and the
 * password eye icon. Each test types into fields and clicks buttons, then uses waitFor to let the
 * screens' worker threads finish before checking text, toasts and started intents.
 */
package com.zalreto.zalreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.SystemClock;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.MainActivity;
import com.zalreto.zalreto.ui.RegisterActivity;
import com.zalreto.zalreto.ui.ResetPasswordActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AccountsTest extends AppTestBase {

    /** Follows the login screen's link btnId and starts the screen it asked for. */
    private static <T extends android.app.Activity> T follow(MainActivity main, int btnId, Class<T> type) {
        // The link must start exactly the expected screen; that screen is then built from the same
        // intent, so it sees any extras the login screen added.
        click(main, btnId);
        Intent next = nextStarted();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    private static TextView error(android.app.Activity a) {
        return a.findViewById(R.id.tvError);
    }

    @Test
    public void registerReturnsToLoginWithUsername() {
        String name = newName("reg");
        // The controller is kept so the return intent can later be delivered to this same login
        // screen.
        ActivityController<MainActivity> mainCtl = controller(MainActivity.class, new Intent());
        MainActivity main = mainCtl.get();
        RegisterActivity reg = follow(main, R.id.btnRegister, RegisterActivity.class);
        type(reg, R.id.etUsername, name);
        type(reg, R.id.etEmail, name + "@example.com");
        type(reg, R.id.etPassword, "secret1");
        type(reg, R.id.etConfirm, "secret1");
        click(reg, R.id.btnRegister);
        // Registration runs on a worker thread, so the test waits until the screen finishes
        // itself.
        waitFor("registered", reg::isFinishing);
        assertEquals("注册成功，请登录", ShadowToast.getTextOfLatestToast());
        Intent back = nextStarted();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // Delivers the return intent to the existing login screen as a new intent; its username
        // field must then hold the new name.
        mainCtl.newIntent(back);
        assertEquals(name, ((EditText) main.findViewById(R.id.etUsername)).getText().toString());
    }

    @Test
    public void registerErrors() throws Exception {
        String taken = newName("taken");
        // Taking the name through the client first makes the screen's attempt hit the server's
        // duplicate check.
        register(taken, "secret1");
        RegisterActivity reg = start(RegisterActivity.class);
        type(reg, R.id.etUsername, taken);
        type(reg, R.id.etEmail, taken + "x@example.com");
        type(reg, R.id.etPassword, "secret1");
        type(reg, R.id.etConfirm, "secret1");
        click(reg, R.id.btnRegister);
        // Waiting for submitting to clear as well ensures the button label has been restored
        // before it is checked.
        waitFor("server message", () -> error(reg).getVisibility() == View.VISIBLE && !reg.submitting);
        assertEquals("用户名已存在", error(reg).getText().toString());
        assertEquals("注册", ((Button) reg.findViewById(R.id.btnRegister)).getText().toString());

        // The screen's own checks: nothing is sent, and the name stays free.
        String fresh = newName("fresh");
        type(reg, R.id.etUsername, fresh);
        type(reg, R.id.etEmail, "not-an-email");
        click(reg, R.id.btnRegister);
        // Right after the click submitting is still false, so the screen rejected the email before
        // sending anything.
        assertFalse(reg.submitting);
        assertEquals("邮箱格式不正确", error(reg).getText().toString());
        type(reg, R.id.etEmail, fresh + "@example.com");
        // The password stays secret1 while confirm becomes secret2, which trips the mismatch
        // check.
        type(reg, R.id.etConfirm, "secret2");
        click(reg, R.id.btnRegister);
        assertFalse(reg.submitting);
        assertEquals("两次输入的密码不一致", error(reg).getText().toString());
        register(fresh, "secret1");
    }

    @Test
    public void resetPasswordByEmailedCode() throws Exception {
        String name = newName("reset");
        String email = name + "@example.com";
        register(name, "oldpass1");
        MainActivity main = start(MainActivity.class);
        ResetPasswordActivity reset = follow(main, R.id.btnForgot, ResetPasswordActivity.class);
        Button getCode = reset.findViewById(R.id.btnGetCode);
        type(reset, R.id.etEmail, email);
        click(reset, R.id.btnGetCode);
        waitFor("countdown", () -> "60s 后重试".equals(getCode.getText().toString()));
        assertFalse(getCode.isEnabled());
        assertEquals("验证码已发送到邮箱", ShadowToast.getTextOfLatestToast());
        // The stub server exposes the code it issued for this address.
        String code = SERVER.lastResetCode(email);

        // Chooses a code that cannot match: if the real code is 111111 it types 222222, otherwise
        // 111111.
        type(reset, R.id.etCode, code.equals("111111") ? "222222" : "111111");
        type(reset, R.id.etNewPassword, "newpass1");
        type(reset, R.id.etConfirm, "newpass1");
        click(reset, R.id.btnReset);
        waitFor("wrong code", () -> error(reset).getVisibility() == View.VISIBLE && !reset.sending);
        assertEquals("验证码错误", error(reset).getText().toString());

        type(reset, R.id.etCode, code);
        click(reset, R.id.btnReset);
        waitFor("reset done", reset::isFinishing);
        assertEquals("密码已重置，请登录", ShadowToast.getTextOfLatestToast());
        // The old password must now fail with the server's credential message; the final login
        // throws, and so fails the test, unless the new password works.
        try {
            ZalretoClient.getInstance().login(name, "oldpass1");
            fail("old password still logs in");
        } catch (ZalretoException expected) {
            assertEquals("用户名或密码错误", expected.getMessage());
        }
        ZalretoClient.getInstance().login(name, "newpass1");
    }

    @Test
    public void eyeIconShowsAndHidesPassword() {
        RegisterActivity reg = start(RegisterActivity.class);
        EditText field = reg.findViewById(R.id.etPassword);
        // The icon position below is derived from the width, so the field must already be laid
        // out.
        assertTrue(field.getWidth() > 0);
        // Two pixels left of where the right padding starts, e.g. width 300 and right padding 40
        // give x = 258.
        float x = field.getWidth() - field.getPaddingRight() - 2;
        // A tap at x = 10, far from the icon, must leave the text masked.
        tap(field, 10, field.getHeight() / 2f);
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        // The first tap near the icon switches the input type to visible password and removes the
        // masking.
        tap(field, x, field.getHeight() / 2f);
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                field.getInputType() & InputType.TYPE_MASK_VARIATION);
        assertFalse(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        tap(field, x, field.getHeight() / 2f);
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down then an up at the same point, 50 ms apart in event time, with no meta keys.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
