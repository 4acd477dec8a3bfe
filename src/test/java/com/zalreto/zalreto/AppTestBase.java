package com.zalreto.zalreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.util.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.theme.SessionManager;
import zalretostub.AndroidKeyStoreProvider;
import zalretostub.StubServer;

/**
 * Installs the stand-in for the phone's keystore and starts the replacement server once, points
 * the app's client at it through the zalreto.* system properties, and offers the few waits the
 * app's worker threads need. The JDK's own TLS
 * serves both ends (Robolectric's Conscrypt cannot set up the JDK's TLS server).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestBase {

    public static final String ADMIN = "admin_demo";
    public static final String SITE_ADMIN = "siteadmin";
    public static final String ACCOUNT_ADMIN = "mylan";
    public static final String ADMIN_PASSWORD = "admin-pass";

    protected static final StubServer SERVER;
    private static final AtomicInteger SEQ = new AtomicInteger();

    static {
        AndroidKeyStoreProvider.install();
        try {
            SERVER = new StubServer(new StubServer.Options()
                    .admin(ADMIN, ADMIN_PASSWORD).admin(SITE_ADMIN, ADMIN_PASSWORD)
                    .admin(ACCOUNT_ADMIN, ADMIN_PASSWORD)).start();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("zalreto.host", StubServer.HOST);
        System.setProperty("zalreto.port", String.valueOf(SERVER.getPort()));
        System.setProperty("zalreto.fingerprint", SERVER.getFingerprint());
    }

    /**
     * The app keeps its session in static caches, which outlive Robolectric's per-test reset: each
     * test opens the session store afresh in its own data directory, as a new process would.
     */
    @Before
    public void signedOut() throws Exception {
        Field prefs = Session.class.getDeclaredField("_prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        SessionManager.encryptedPrefs = null;
        Session.clear();
        ZalretoClient.getInstance().setToken("");
    }

    /** The work this test started has ended before the next test begins. */
    @After
    public void workEnded() {
        settle();
    }

    /** A username no other test has used. */
    protected static String newName(String prefix) {
        return prefix + System.nanoTime() % 1000000 + SEQ.incrementAndGet();
    }

    /** Registers an account through the app's client. */
    protected static void register(String username, String password) throws Exception {
        ZalretoClient.getInstance().register(username, password, username + "@example.com");
    }

    /** Registers and logs in through the client, saving the session as the login screen does. */
    protected static void registerAndLogin(String username, String password) throws Exception {
        register(username, password);
        login(username, password);
    }

    protected static void login(String username, String password) throws Exception {
        ZalretoClient.getInstance().login(username, password);
        Session.saveLogin(ZalretoClient.getInstance().getToken(), username, username);
    }

    /** Runs the main looper until the condition holds, giving the app's worker threads time. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent());
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return controller(type, intent).get();
    }

    /** Sets up the screen and waits until the loads it started have come back and shown. */
    protected static <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller;
    }

    /**
     * Runs the main looper until the threads the app started have ended and what they posted back
     * has run. The app starts its work on unnamed threads, which the JDK names Thread-N.
     */
    protected static void settle() {
        waitFor("the app's work to end", () -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("Thread-")) return false;
            return shadowOf(Looper.getMainLooper()).isIdle();
        });
    }

    /** The activity the app asked to start last, or null. */
    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the profile tab of Home and taps row, returning the screen it starts. */
    protected static <T extends Activity> T fromHome(int row, Class<T> type) {
        Activity home = start(com.zalreto.zalreto.ui.HomeActivity.class);
        click(home, R.id.tabSettings);
        click(home, row);
        Intent next = nextStarted();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View view, int id) {
        return ((android.widget.TextView) view.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("view is clickable", view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
