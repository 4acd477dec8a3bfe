/*
 * Exercises the settings screens: the general settings form, which edits the profile and deletes
 * the account, plus the theme picker and the about screen. Tests that need an account register and
 * log in first, then start the form. They wait for its Save button to enable before typing.
 * Results are checked on screen through toasts and view state, and also through ZalretoClient,
 * Session or ThemeManager. That second check shows the values reached what other screens read.
 */
package com.zalreto.zalreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.AboutActivity;
import com.zalreto.zalreto.ui.GeneralSettingsActivity;
import com.zalreto.zalreto.ui.HomeActivity;
import com.zalreto.zalreto.ui.MainActivity;
import com.zalreto.zalreto.ui.ResetPasswordActivity;
import com.zalreto.zalreto.ui.ThemePickerActivity;
import com.zalreto.zalreto.util.Session;
import com.zalreto.zalreto.util.ThemeManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

    private GeneralSettingsActivity openSettings(String name) throws Exception {
        registerAndLogin(name, "secret1");
        GeneralSettingsActivity a = start(GeneralSettingsActivity.class);
        Button save = a.findViewById(R.id.btnSave);
        // Save being enabled is the test's sign that the profile has been loaded into the form.
        waitFor("profile loaded", save::isEnabled);
        return a;
    }

    @Test
    public void savesProfileFromTheForm() throws Exception {
        String name = newName("gs");
        GeneralSettingsActivity a = openSettings(name);
        // The form shows the account's email as loaded, which for these accounts is the user name
        // at example.com.
        assertEquals(name + "@example.com", ((EditText) a.findViewById(R.id.etEmail)).getText().toString());
        type(a, R.id.etNickname, "小明");
        type(a, R.id.etEmail, "ming@example.com");
        type(a, R.id.etPhone, "+86 138 0000");
        click(a, R.id.btnSave);
        // A successful save finishes the activity, so isFinishing marks completion.
        waitFor("saved", a::isFinishing);
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        Models.UserProfile p = ZalretoClient.getInstance().profileGet();
        assertEquals("小明", p.nickname);
        assertEquals("ming@example.com", p.email);
        assertEquals("+86 138 0000", p.phone);
        // Session's cached nickname is updated as well, and Home's profile tab is then expected to
        // show it.
        assertEquals("小明", Session.getNickname());
        HomeActivity home = start(HomeActivity.class);
        click(home, R.id.tabSettings);
        TextView shown = home.findViewById(R.id.tvUserName);
        waitFor("new nickname on the profile page", () -> shown.getText().toString().equals("小明"));
    }

    @Test
    public void refusesBadEmailOrPhoneAndOpensReset() throws Exception {
        GeneralSettingsActivity a = openSettings(newName("gsbad"));
        type(a, R.id.etEmail, "not-an-email");
        click(a, R.id.btnSave);
        // The toast is read right after the click with no wait, so the rejection happens before
        // any request.
        assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
        // Clearing the email lets that check pass, so the phone check is reached, and the letter
        // in the phone number fails it.
        type(a, R.id.etEmail, "");
        type(a, R.id.etPhone, "12a45");
        click(a, R.id.btnSave);
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
        // After rejected input the saving flag stays false, so the form is not left busy.
        assertFalse(a.saving);
        click(a, R.id.tvResetPassword);
        // The reset link opens ResetPasswordActivity directly.
        assertEquals(ResetPasswordActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void deletesOwnAccount() throws Exception {
        String name = newName("gsdel");
        GeneralSettingsActivity a = openSettings(name);
        // The delete-account row is shown for the logged-in user's own settings.
        assertEquals(View.VISIBLE, a.findViewById(R.id.rowDeleteAccount).getVisibility());
        click(a, R.id.tvDeleteAccount);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation dialog's positive button performs the deletion.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("login screen", a::isFinishing);
        assertEquals(a.getString(R.string.profile_delete_self_success), ShadowToast.getTextOfLatestToast());
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The session is cleared, so the app no longer counts as logged in.
        assertFalse(Session.isLoggedIn());
        // the next start stays on the login screen, and the account is gone
        assertFalse(start(MainActivity.class).isFinishing());
        try {
            // The login must throw ZalretoException, which shows the account was removed on the
            // server and not just logged out.
            ZalretoClient.getInstance().login(name, "secret1");
            fail("deleted account logged in");
        } catch (ZalretoException expected) {
        }
    }

    @Test
    public void themePickerListsAllAndSavesThePick() throws Exception {
        // The theme picker needs no login.
        ThemePickerActivity a = start(ThemePickerActivity.class);
        LinearLayout list = a.findViewById(R.id.themeList);
        // There is one row per ThemeManager.THEMES entry, in the same order, because row i is
        // checked against THEMES[i].
        assertEquals(ThemeManager.THEMES.length, list.getChildCount());
        String current = ThemeManager.getThemeKey();
        int picked = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            // The third child of each row is its check mark text.
            TextView check = (TextView) ((LinearLayout) list.getChildAt(i)).getChildAt(2);
            boolean isCurrent = ThemeManager.THEMES[i].key.equals(current);
            assertEquals(isCurrent ? "✓" : "", check.getText().toString());
            // Picks the first theme that is not current, so the click really changes the theme.
            // This needs at least two themes, or picked stays -1.
            if (!isCurrent && picked < 0) picked = i;
        }
        ThemeManager.Theme theme = ThemeManager.THEMES[picked];
        list.getChildAt(picked).performClick();
        assertEquals(a.getString(R.string.theme_applied), ShadowToast.getTextOfLatestToast());
        assertEquals(theme.key, ThemeManager.getThemeKey());
        assertEquals("✓", ((TextView) ((LinearLayout) list.getChildAt(picked)).getChildAt(2)).getText().toString());
        // The picker's own window background switches to the new theme's primaryLight colour at
        // once.
        assertEquals(theme.primaryLight, ((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor());
        // screens opened afterwards use the picked colours
        registerAndLogin(newName("theme"), "secret1");
        GeneralSettingsActivity s = start(GeneralSettingsActivity.class);
        // A screen started after the pick also gets the new background.
        assertEquals(theme.primaryLight, ((ColorDrawable) s.getWindow().getDecorView().getBackground()).getColor());
        HomeActivity home = start(HomeActivity.class);
        click(home, R.id.tabSettings);
        assertEquals(theme.primaryLight, ((ColorDrawable) home.findViewById(R.id.pageProfile).getBackground()).getColor());
    }

    @Test
    public void aboutScreenShowsVersionAndLinks() {
        AboutActivity a = start(AboutActivity.class);
        // The app version is formatted into the profile_about_app string. The same version text is
        // expected on the login screen.
        assertEquals(a.getString(R.string.profile_about_app, "2.2.87"),
                ((TextView) a.findViewById(R.id.tvAboutApp)).getText().toString());
        TextView site = a.findViewById(R.id.tvAboutWebsite);
        // The website text must carry exactly one URLSpan, with an https link.
        URLSpan[] links = ((Spanned) site.getText()).getSpans(0, site.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertTrue(links[0].getURL().startsWith("https://"));
        click(a, R.id.tvAboutEmail);
        // Tapping the email starts an ACTION_SENDTO intent whose data is a mailto URI for the
        // shown address.
        Intent mail = nextStarted();
        assertNotNull(mail);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + a.getString(R.string.profile_about_email_text), mail.getDataString());
    }
}
