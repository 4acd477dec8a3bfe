/*
 * Checks the app's crash handler end to end: a CrashHandler is built over a recording previous
 * handler and fed throwables directly. The test then reads crash_log.txt in the app's files
 * directory and the "zalreto_crash_guard" preferences. One test each covers secret and e-mail
 * masking with hand-on to the previous handler, speed on a very long word, rotation of an
 * oversized log, safe mode after three quick crashes, and the count reset after a gap of more than
 * five minutes.
 */
package com.zalreto.zalreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.zalreto.zalreto.floatball.FloatBallPrefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.crash.CrashHandler;

public class CrashTest extends AppTestBase {

    /**
     * Filled by the recording previous handler; JUnit makes a new test instance per method, so it
     * starts empty in each test.
     */
    private final List<Throwable> passedOn = new ArrayList<>();

    /** The handler ZalretoApp installed, over a previous handler that records what reaches it. */
    private CrashHandler installed() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);
        // A new CrashHandler whose previous handler is this lambda, so every throwable it hands on
        // lands in passedOn.
        return new CrashHandler((t, e) -> passedOn.add(e));
    }

    @Test
    public void crashIsLoggedAndHandedOn() throws Exception {
        // One message carries three things to hide: the token value after token=, the quoted JSON
        // password value, and a whole e-mail address.
        IllegalStateException boom = new IllegalStateException(
                "boom at note 7 token=tk-5521 {\"password\":\"hunter22\"} for amy@example.com");
        installed().uncaughtException(Thread.currentThread(), boom);
        File log = new File(app().getFilesDir(), "crash_log.txt");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("java.lang.IllegalStateException"));
        // The message and the printed trace keep their text but mask the secrets and the e-mail.
        assertTrue(text, text.contains("message: boom at note 7 token=*** {\"password\":\"***\"} for ***"));
        // Checked over the whole file, so the printed stack trace must be masked too, not only the
        // message line.
        assertFalse(text, text.contains("tk-5521") || text.contains("hunter22") || text.contains("amy@"));
        // The same instance must reach the previous handler, not a wrapped or copied throwable.
        assertSame(boom, passedOn.get(0));
    }

    @Test
    public void longWordBeforeAnEmailIsLoggedInTime() throws Exception {
        // 300,000 letters with no space in front of the address. The crash runs on its own daemon
        // thread, so a slow masking pass fails the assertion after the 60 s join instead of
        // hanging the test run.
        String word = "w".repeat(300_000);
        CrashHandler handler = installed();
        Thread crashing = new Thread(() -> handler.uncaughtException(
                Thread.currentThread(), new RuntimeException(word + " from amy@example.com")));
        crashing.setDaemon(true);
        crashing.start();
        crashing.join(60_000);
        assertFalse("the crash handler is still masking", crashing.isAlive());
        File log = new File(app().getFilesDir(), "crash_log.txt");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The long word must survive whole; only the address turns into *** and the message line
        // ends right after it.
        assertTrue(text.contains("message: " + word + " from ***\n"));
        assertFalse(text.contains("amy@"));
    }

    @Test
    public void logRotatesPastTwoMegabytes() throws Exception {
        File log = new File(app().getFilesDir(), "crash_log.txt");
        try (RandomAccessFile big = new RandomAccessFile(log, "rw")) {
            // setLength gives a file of 2,097,153 bytes, one byte past 2 MiB, without writing any
            // text.
            big.setLength(2 * 1024 * 1024 + 1);
        }
        installed().uncaughtException(Thread.currentThread(), new RuntimeException("again"));
        // The oversized log is moved aside unchanged, its byte count intact, to crash_log.txt.1.
        assertEquals(2 * 1024 * 1024 + 1, new File(app().getFilesDir(), "crash_log.txt.1").length());
        // The fresh log holds just this one crash, well under 64 KiB.
        assertTrue(log.length() < 64 * 1024);
    }

    @Test
    public void threeQuickCrashesStartSafeModeWhichSkipsTheBallAndClears() {
        CrashHandler handler = installed();
        // Three crashes back to back, all inside the counting window, switch safe mode on.
        for (int i = 0; i < 3; i++) handler.uncaughtException(Thread.currentThread(), new RuntimeException("x" + i));
        assertTrue(CrashHandler.isSafeMode(app()));

        // With the ball enabled and overlay permission granted, safe mode is the only reason
        // onCreate starts no service.
        FloatBallPrefs.setEnabled(app(), true);
        ShadowSettings.setCanDrawOverlays(true);
        app().onCreate();
        assertNull("safe mode starts no float ball", shadowOf(app()).getNextStartedService());
        // Advancing the main looper's clock by 61 s runs the delayed work that the test expects to
        // clear safe mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(CrashHandler.isSafeMode(app()));
    }

    @Test
    public void crashesFiveMinutesApartDoNotAddUp() {
        SharedPreferences guard = app().getSharedPreferences("zalreto_crash_guard", Context.MODE_PRIVATE);
        // Two earlier crashes, the last 360,000 ms (six minutes) ago: one more crash should
        // restart the count at 1 instead of reaching 3 and safe mode.
        guard.edit().putInt("crash_count", 2)
                .putLong("last_crash_ts", System.currentTimeMillis() - 6 * 60 * 1000L).commit();
        installed().uncaughtException(Thread.currentThread(), new RuntimeException("late"));
        assertEquals(1, guard.getInt("crash_count", 0));
        assertFalse(CrashHandler.isSafeMode(app()));
    }

    private static ZalretoApp app() {
        // The cast holds only if the test setup runs ZalretoApp as the application class.
        return (ZalretoApp) RuntimeEnvironment.getApplication();
    }
}
