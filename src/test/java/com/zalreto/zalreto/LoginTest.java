/*
 * Exercises the login screen against the server for three cases: a successful login that opens
 * home and keeps the session encrypted on disk, a wrong password whose server error is shown in
 * the error view, and an empty field that the screen rejects without contacting the server.
 */
package com.zalreto.zalreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.zalreto.zalreto.ui.HomeActivity;
import com.zalreto.zalreto.ui.MainActivity;
import com.zalreto.zalreto.util.Session;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class LoginTest extends AppTestBase {

    @Test
    public void loginOpensHome() throws Exception {
        String name = newName("login");
        register(name, "secret1");
        MainActivity main = start(MainActivity.class);
        type(main, R.id.etUsername, name);
        type(main, R.id.etPassword, "secret1");
        click(main, R.id.btnLogin);
        // Login completes asynchronously, so started intents are polled until one targets
        // HomeActivity.
        waitFor("home opened", () -> {
            android.content.Intent next = nextStarted();
            return next != null && HomeActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // The session is kept encrypted at rest: the store's file holds neither token nor name.
        String token = Session.getToken();
        assertEquals(name, Session.getUsername());
        assertFalse(token.isEmpty());
        // The encrypted preferences live in their own file under shared_prefs in the app data
        // directory, and that file is what gets inspected.
        File store = new File(RuntimeEnvironment.getApplication().getDataDir(),
                "shared_prefs/zalreto_session_encrypted.xml");
        // The file is polled for until it appears before reading, because the login result and the
        // write to disk are not checked to happen at once.
        waitFor("session stored", store::exists);
        String onDisk = new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8);
        // The raw bytes are read as UTF-8 text and searched for the plain token and name; finding
        // either one would fail the test.
        assertFalse(onDisk.contains(token));
        assertFalse(onDisk.contains(name));
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        String name = newName("wrongpw");
        register(name, "secret1");
        MainActivity main = start(MainActivity.class);
        type(main, R.id.etUsername, name);
        type(main, R.id.etPassword, "nope");
        click(main, R.id.btnLogin);
        TextView error = main.findViewById(R.id.tvError);
        // The error view turns visible only after the server replies, so the test waits on its
        // visibility.
        waitFor("error shown", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("用户名或密码错误", error.getText().toString());
    }

    @Test
    public void emptyFieldIsRefusedByTheScreen() {
        MainActivity main = start(MainActivity.class);
        type(main, R.id.etUsername, newName("empty"));
        click(main, R.id.btnLogin);
        // With the password left empty, the error is set at once, before any request: no activity
        // starts and the client holds no token.
        assertEquals("请输入用户名和密码", text(main, R.id.tvError));
        assertEquals(null, nextStarted());
        assertTrue(android.text.TextUtils.isEmpty(com.zalreto.zalreto.net.ZalretoClient.getInstance().getToken()));
    }
}
