/*
 * Exercises the floating ball service in three areas. The settings switch asks for overlay
 * permission and starts or stops the service. Dragging moves the ball, clamps it and saves its
 * position. A tap opens a note window. Services are built with Robolectric's service controller,
 * and overlay views are read from the shadow of the service's window manager. Touches are
 * dispatched directly, each followed by an idle of the main looper. Saved choices and positions
 * carry over through FloatBallPrefs, which the app's onCreate and a new service read back.
 */
package com.zalreto.zalreto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.zalreto.zalreto.floatball.FloatBallPrefs;
import com.zalreto.zalreto.floatball.FloatBallService;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.ui.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FloatBallTest extends AppTestBase {

    private static FloatBallService startBall() {
        // Every call builds a new service after granting overlay permission, taking it through
        // create and one start command.
        ShadowSettings.setCanDrawOverlays(true);
        return Robolectric.buildService(FloatBallService.class).create().startCommand(0, 0).get();
    }

    /** The views shown over other apps. */
    private static List<View> overlays(FloatBallService svc) {
        // Views added through the service's own window manager are the ones drawn over other apps.
        return ((ShadowWindowManagerImpl) Shadow.extract(svc.wm)).getViews();
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal; the touch happens at view coordinates x, y.
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(ev);
        ev.recycle();
        // Idling runs anything the touch posted to the main looper before the test checks state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 100, 100);
        // The pointer moves only 2 and 1 pixels, which the tests treat as a tap rather than a
        // drag.
        touch(v, MotionEvent.ACTION_UP, 102, 101);
    }

    @Test
    public void profileSwitchStartsAndStopsBallAndNextStartFollowsIt() throws Exception {
        registerAndLogin(newName("fbswitch"), "secret1");
        Application app = RuntimeEnvironment.getApplication();
        HomeActivity home = start(HomeActivity.class);
        click(home, R.id.tabSettings);
        Switch sw = home.findViewById(R.id.swFloatBall);
        // Drains every activity start queued so far, so the next nextStarted call returns the one
        // from the switch.
        while (nextStarted() != null) { }

        // Without overlay permission the switch opens the system's overlay settings.
        ShadowSettings.setCanDrawOverlays(false);
        sw.performClick();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The settings intent points at this app through a package: URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        // This click toggles the switch off; the following click is the one that turns it on.
        sw.performClick();
        assertFalse(sw.isChecked());
        // Cleared so getNextStartedService returns only the start caused by the next click.
        shadowOf(app).clearStartedServices();
        sw.performClick();
        assertEquals(FloatBallService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Robolectric only records the started service intent without running it, so a service is
        // built here to inspect its window.
        FloatBallService svc = startBall();
        assertTrue("ball shown over other apps", overlays(svc).contains(svc.ballView));
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, svc.ballParams.type);

        // The next app start follows the saved choice.
        shadowOf(app).clearStartedServices();
        ((ZalretoApp) app).onCreate();
        assertEquals(FloatBallService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Turning the switch off records a stop of the same service.
        sw.performClick();
        assertEquals(FloatBallService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        shadowOf(app).clearStartedServices();
        ((ZalretoApp) app).onCreate();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void dragMovesBallKeepsItOnScreenAndNextStartPutsItThere() {
        FloatBallService svc = startBall();
        View ball = svc.ballView;
        int x0 = svc.ballParams.x;
        int y0 = svc.ballParams.y;
        touch(ball, MotionEvent.ACTION_DOWN, 200, 200);
        // Dragging from (200,200) to (150,260), a change of (-50, +60), moves the window by the
        // same amount.
        touch(ball, MotionEvent.ACTION_MOVE, 150, 260);
        assertEquals(x0 - 50, svc.ballParams.x);
        assertEquals(y0 + 60, svc.ballParams.y);
        // Dropped far past the left edge: the ball stays on screen.
        touch(ball, MotionEvent.ACTION_MOVE, -5000, 260);
        touch(ball, MotionEvent.ACTION_UP, -5000, 260);
        // x stops at 0, the left edge.
        assertEquals(0, svc.ballParams.x);
        assertNull("a drag opens no note", svc.noteView);
        // Released at the clamped spot, the position {0, y0 + 60} is saved.
        assertArrayEquals(new int[]{0, y0 + 60}, FloatBallPrefs.loadPosition(svc));

        // A new service starts at the saved position.
        FloatBallService next = startBall();
        assertEquals(0, next.ballParams.x);
        assertEquals(y0 + 60, next.ballParams.y);
    }

    @Test
    public void closeSavesNoteOnlyWhenLoggedInAndNotEmpty() throws Exception {
        // Not logged in yet at this point.
        FloatBallService svc = startBall();
        tap(svc.ballView);
        assertTrue("note window shown", overlays(svc).contains(svc.noteView));
        svc.etNoteContent.setText("外出记事");
        svc.noteView.findViewById(R.id.btnFloatClose).performClick();
        // Close removes the note window even when nothing can be saved.
        assertNull(svc.noteView);
        assertEquals("未登录，无法保存笔记", ShadowToast.getTextOfLatestToast());

        registerAndLogin(newName("fbclose"), "secret1");
        tap(svc.ballView);
        // Content of only spaces is closed without saving, which the single server note checked
        // below confirms.
        svc.etNoteContent.setText("   ");
        svc.noteView.findViewById(R.id.btnFloatClose).performClick();
        tap(svc.ballView);
        // Surrounding spaces are trimmed before saving.
        svc.etNoteContent.setText("  买牛奶  ");
        svc.noteView.findViewById(R.id.btnFloatClose).performClick();
        waitFor("saved toast", () -> "笔记已保存".equals(ShadowToast.getTextOfLatestToast()));
        List<Models.NoteItem> notes = ZalretoClient.getInstance().noteList();
        assertEquals(1, notes.size());
        assertEquals("买牛奶", notes.get(0).content);
        // An untitled note from the ball gets today's date in yyyy-MM-dd as its title.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), notes.get(0).title);
    }

    @Test
    public void homeButtonSavesNoteAndOpensHomeShowingIt() throws Exception {
        registerAndLogin(newName("fbhome"), "secret1");
        FloatBallService svc = startBall();
        tap(svc.ballView);
        View note = svc.noteView;
        svc.etNoteContent.setText("回家路上想到的事");
        // performClick returns true because the button has a click listener.
        assertTrue(note.findViewById(R.id.btnFloatHome).performClick());
        assertFalse("note window closed", overlays(svc).contains(note));
        // The home button starts HomeActivity as well as closing the window.
        Intent open = nextStarted();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        waitFor("saved toast", () -> "笔记已保存".equals(ShadowToast.getTextOfLatestToast()));

        // Started with that same intent, the home screen lists the saved note.
        HomeActivity home = start(HomeActivity.class, open);
        ListView list = home.findViewById(R.id.lvNotes);
        waitFor("note listed", () -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("回家路上想到的事", ((TextView) row.findViewById(R.id.tvSummary)).getText().toString());
    }
}
