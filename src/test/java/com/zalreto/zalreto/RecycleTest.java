package com.zalreto.zalreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.ui.HomeActivity;
import com.zalreto.zalreto.ui.RecycleActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RecycleTest extends AppTestBase {

    /** Opens the recycle bin from the profile page of a started Home, as a person would. */
    private static RecycleActivity openBin(HomeActivity home) {
        click(home, R.id.tabSettings);
        click(home, R.id.tvRecycle);
        // Home may start other activities first, so intents are taken from the start queue until
        // one targets RecycleActivity. A null means the queue ran out.
        Intent next = nextStarted();
        while (next != null && !RecycleActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = nextStarted();
        }
        assertTrue("recycle bin opened", next != null);
        // Starting from the captured intent, rather than a new one, keeps whatever Home put on it.
        return start(RecycleActivity.class, next);
    }

    private static ListView list(RecycleActivity bin) {
        return bin.findViewById(R.id.lvRecycle);
    }

    /** The shown row whose title is this text. */
    private static View row(RecycleActivity bin, String title) {
        ListView lv = list(bin);
        // Rows appear only once the adapter has data and the ListView has laid out its children,
        // so wait first. The unbounded loop below relies on this wait having seen the row.
        waitFor("row " + title, () -> {
            // getChildCount counts only the children the ListView has laid out, so a row scrolled
            // out of view is not found.
            for (int i = 0; i < lv.getChildCount(); i++) {
                if (title.equals(text(lv.getChildAt(i), R.id.tvTitle))) return true;
            }
            return false;
        });
        for (int i = 0; ; i++) {
            if (title.equals(text(lv.getChildAt(i), R.id.tvTitle))) return lv.getChildAt(i);
        }
    }

    private static void press(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // which is a DialogInterface button constant such as BUTTON_POSITIVE. performClick returns
        // false when no listener ran, and that fails the assertion.
        assertTrue(dialog.getButton(which).performClick());
        // Idling the main looper runs whatever the click posted to the main thread, so callers can
        // assert on the result straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long deletedNote(String title, String content) throws Exception {
        // Creating and then deleting through the client puts the note in the recycle bin without
        // touching the UI. The returned id lets callers match the note after a restore.
        long id = ZalretoClient.getInstance().noteCreate(title, content);
        ZalretoClient.getInstance().noteDelete(id);
        return id;
    }

    @Test
    public void listsDeletedNotesAndTodosOrShowsEmptyHint() throws Exception {
        registerAndLogin(newName("rb"), "secret1");
        HomeActivity home = start(HomeActivity.class);
        RecycleActivity bin = openBin(home);
        TextView empty = bin.findViewById(R.id.tvEmpty);
        // A new account has nothing deleted, so the bin first shows only the empty hint.
        waitFor("empty hint", () -> empty.getVisibility() == View.VISIBLE);

        deletedNote("旧笔记", "要删掉的内容");
        long todoId = ZalretoClient.getInstance().todoCreate("交房租", true, "", "");
        ZalretoClient.getInstance().todoDelete(todoId);
        // Reopened from Home so that the list loads after both deletions.
        bin = openBin(home);
        View note = row(bin, "旧笔记");
        assertEquals("笔记", text(note, R.id.tvKind));
        assertEquals("要删掉的内容", text(note, R.id.tvSummary));
        // Only the leading yyyy-MM-dd date is pinned, because the time part depends on when the
        // deletion ran.
        assertTrue(text(note, R.id.tvDeletedAt).matches("\\d{4}-\\d{2}-\\d{2}.*"));
        View todo = row(bin, "交房租");
        assertEquals("待办", text(todo, R.id.tvKind));
        assertEquals("已完成", text(todo, R.id.tvSummary));
        // With rows present, the empty hint is removed from the layout entirely, not just hidden.
        assertEquals(View.GONE, bin.findViewById(R.id.tvEmpty).getVisibility());
    }

    @Test
    public void restoreBringsNoteBackToHome() throws Exception {
        registerAndLogin(newName("rr"), "secret1");
        long id = deletedNote("找回我", "正文");
        // A controller, unlike start, lets the test pause and stop Home now and restart it later,
        // as when a user leaves a screen and comes back.
        ActivityController<HomeActivity> homeCtl = controller(HomeActivity.class, new Intent());
        RecycleActivity bin = openBin(homeCtl.get());
        // Home is stopped while the bin is in front, so the restart below is what must reload its
        // notes list.
        homeCtl.pause().stop();

        row(bin, "找回我").performClick();
        // Tapping a row opens the item dialog. Its positive button is the restore action.
        press(AlertDialog.BUTTON_POSITIVE);
        // The adapter may update after the click returns, so wait for the row to go before
        // checking the toast and the empty hint.
        waitFor("row gone", () -> list(bin).getAdapter().getCount() == 0);
        assertEquals("已恢复", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, bin.findViewById(R.id.tvEmpty).getVisibility());
        // The client must also report an empty bin, not just the screen.
        assertTrue(ZalretoClient.getInstance().recycleList().isEmpty());

        bin.findViewById(R.id.btnBack).performClick();
        assertTrue(bin.isFinishing());
        // Restart, start and resume replay a return to Home. The note must come back with the same
        // id it had before deletion.
        homeCtl.restart().start().resume();
        ListView notes = homeCtl.get().findViewById(R.id.lvNotes);
        waitFor("note back on Home", () -> notes.getAdapter().getCount() == 1
                && ((Models.NoteItem) notes.getAdapter().getItem(0)).id == id);
    }

    @Test
    public void purgeFromDialogOrSwipeButtonDeletesForGood() throws Exception {
        registerAndLogin(newName("rp"), "secret1");
        deletedNote("对话框删", "甲");
        long todoId = ZalretoClient.getInstance().todoCreate("侧滑删", false, "", "");
        ZalretoClient.getInstance().todoDelete(todoId);
        RecycleActivity bin = openBin(start(HomeActivity.class));

        row(bin, "对话框删").performClick();
        // For the note, purging goes through two dialogs: the item dialog's neutral button, then a
        // confirmation's positive button.
        press(AlertDialog.BUTTON_NEUTRAL);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("note purged", () -> list(bin).getAdapter().getCount() == 1);
        assertEquals("已彻底删除", ShadowToast.getTextOfLatestToast());

        View todo = row(bin, "侧滑删");
        View purge = todo.findViewById(R.id.btnPurge);
        // The purge button starts hidden, and only a swipe on the row shows it.
        assertEquals(View.GONE, purge.getVisibility());
        // Captured so the test can show the swipe did not also count as a tap that opens the item
        // dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // A leftward drag of 100 px, from x 300 to 200, shows the purge button.
        swipe(todo, 300, 200);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame("no item dialog after a swipe", before, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, purge.getVisibility());
        // A rightward drag, from 200 to 260, hides it again.
        swipe(todo, 200, 260);
        assertEquals(View.GONE, purge.getVisibility());
        // Shown once more, so the button can be clicked.
        swipe(todo, 300, 200);
        purge.performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("bin empty", () -> bin.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);

        assertTrue(ZalretoClient.getInstance().recycleList().isEmpty());
        assertTrue(ZalretoClient.getInstance().noteList().isEmpty());
        assertTrue(ZalretoClient.getInstance().todoList().isEmpty());
    }

    /** A horizontal drag across the row, as a finger makes it. */
    private static void swipe(View row, float fromX, float toX) {
        // All three events share this down time, with event times 20 ms apart. The y value moves
        // only from 50 to 52, so the gesture reads as horizontal.
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, 52, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 52, 0));
    }
}
