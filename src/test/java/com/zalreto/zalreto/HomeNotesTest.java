/*
 * Checks the notes page of HomeActivity against the server. It covers listing from sync, reloads
 * on pull-to-refresh and on resume, search by title or content, and saving a new note when the
 * editor is left. It also covers updating an opened note, deleting to the recycle bin and locking
 * a note read-only. Each test logs in a fresh user, seeds or inspects notes through the
 * ZalretoClient singleton the activity also uses, and reads the list by building adapter views.
 * Waits poll until the asynchronous sync or save has landed. Server lookups go by title, since ids
 * are known only for notes the test created.
 */
package com.zalreto.zalreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.ui.HomeActivity;
import com.zalreto.zalreto.util.NoteLockStore;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HomeNotesTest extends AppTestBase {

    /**
     * Kept once; the tests rely on getInstance returning the same client that the activity and
     * registerAndLogin use, so it acts as whoever logged in last.
     */
    private static final ZalretoClient CLIENT = ZalretoClient.getInstance();

    private static ListView notesList(HomeActivity home) {
        return home.findViewById(R.id.lvNotes);
    }

    private static View row(HomeActivity home, int i) {
        ListView lv = notesList(home);
        // A fresh row view is built from the adapter each time, with no recycling.
        return lv.getAdapter().getView(i, null, lv);
    }

    private static String rowTitle(HomeActivity home, int i) {
        return ((TextView) row(home, i).findViewById(R.id.tvTitle)).getText().toString();
    }

    private static void waitForNotes(HomeActivity home, int count) {
        // Also used with 0 to wait for an emptied list.
        waitFor(count + " notes listed", () -> notesList(home).getAdapter().getCount() == count);
    }

    private static Models.NoteItem serverNote(String title) throws Exception {
        // Returns the first note with this title from a full server listing, or null.
        for (Models.NoteItem n : CLIENT.noteList()) if (title.equals(n.title)) return n;
        return null;
    }

    private static void waitForServerNote(String title, String content) {
        waitFor("note " + title + " saved", () -> {
            // Client errors count as not yet saved, so polling goes on until waitFor gives up.
            try {
                Models.NoteItem n = serverNote(title);
                return n != null && content.equals(n.content);
            } catch (Exception e) {
                return false;
            }
        });
    }

    private static HomeActivity loggedInHome() throws Exception {
        registerAndLogin(newName("hn"), "secret1");
        return start(HomeActivity.class);
    }

    @Test
    public void homeShowsUsersNotesFromSync() throws Exception {
        registerAndLogin(newName("hn"), "secret1");
        // Created before the activity starts, so it has to come in through the first sync.
        CLIENT.noteCreate("购物清单", "牛奶 面包");
        HomeActivity home = start(HomeActivity.class);
        waitForNotes(home, 1);
        assertEquals("购物清单", rowTitle(home, 0));
        assertEquals("牛奶 面包", ((TextView) row(home, 0).findViewById(R.id.tvSummary)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.tvNotesEmpty).getVisibility());
    }

    @Test
    public void pullToRefreshAndResumeReload() throws Exception {
        registerAndLogin(newName("hn"), "secret1");
        // A controller, unlike start, lets the test drive the lifecycle later.
        ActivityController<HomeActivity> c = controller(HomeActivity.class, new Intent());
        HomeActivity home = c.get();
        TextView empty = home.findViewById(R.id.tvNotesEmpty);
        // A new user has no notes, so the empty label appears once the first sync finishes.
        waitFor("first sync", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.home_empty_notes), empty.getText().toString());

        CLIENT.noteCreate("第一篇", "a");
        SwipeRefreshLayout srl = home.findViewById(R.id.srlNotes);
        srl.setRefreshing(true);
        // SwipeRefreshLayout offers no public way to fire its listener, so reflection reads the
        // private mListener and calls onRefresh as a pull would. Calling setRefreshing(true) first
        // lets the test see the spinner stop.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(srl)).onRefresh();
        waitForNotes(home, 1);
        waitFor("spinner stopped", () -> !srl.isRefreshing());

        CLIENT.noteCreate("第二篇", "b");
        // A full leave-and-return cycle; the reload on resume is what brings in the second note.
        c.pause().stop().restart().start().resume();
        waitForNotes(home, 2);
    }

    @Test
    public void searchFiltersByTitleAndContent() throws Exception {
        registerAndLogin(newName("hn"), "secret1");
        CLIENT.noteCreate("周末计划", "去爬山");
        CLIENT.noteCreate("读书笔记", "周末读完这本书");
        CLIENT.noteCreate("菜谱", "番茄炒蛋");
        HomeActivity home = start(HomeActivity.class);
        waitForNotes(home, 3);

        // "周末" is in one title and in another note's content, so 2 of the 3 rows stay.
        type(home, R.id.etSearch, "周末");
        waitForNotes(home, 2);
        type(home, R.id.etSearch, "番茄");
        // "番茄" occurs only in the content of one note.
        waitForNotes(home, 1);
        assertEquals("菜谱", rowTitle(home, 0));
        type(home, R.id.etSearch, "没有这个");
        waitForNotes(home, 0);
        // With a query and no match, the empty label switches from the no-notes text to the
        // no-results text.
        assertEquals(home.getString(R.string.home_search_empty),
                ((TextView) home.findViewById(R.id.tvNotesEmpty)).getText().toString());

        // Closing the search clears the query and shows all 3 notes again.
        click(home, R.id.btnSearchClose);
        assertEquals("", ((EditText) home.findViewById(R.id.etSearch)).getText().toString());
        waitForNotes(home, 3);
    }

    @Test
    public void newNoteIsSavedOnLeavingAndEditsAreUpdated() throws Exception {
        HomeActivity home = loggedInHome();
        click(home, R.id.fabAddNote);
        assertEquals(View.VISIBLE, home.findViewById(R.id.pageNew).getVisibility());
        type(home, R.id.etNoteTitle, "会议记录");
        type(home, R.id.etNoteContent, "下周一开会");
        // Going back from the new-note page saves the note and returns to the list page.
        home.onBackPressed();
        assertEquals(View.VISIBLE, home.findViewById(R.id.pageNotes).getVisibility());
        waitForNotes(home, 1);
        Models.NoteItem saved = serverNote("会议记录");
        assertEquals("下周一开会", saved.content);

        // an empty title becomes today's date
        click(home, R.id.fabAddNote);
        type(home, R.id.etNoteContent, "没有标题");
        // Switching tabs also counts as leaving the editor.
        click(home, R.id.tabNotes);
        waitForNotes(home, 2);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // The untitled note is stored under today's date as its title.
        assertEquals("没有标题", serverNote(today).content);

        // tap the row, change the text, leave: the same note is updated
        for (int i = 0; i < 2; i++) {
            // Row order is not fixed, so the note is found by title among the two rows.
            if ("会议记录".equals(rowTitle(home, i))) assertTrue(row(home, i).performClick());
        }
        assertEquals("下周一开会", ((EditText) home.findViewById(R.id.etNoteContent)).getText().toString());
        type(home, R.id.etNoteContent, "改到周二");
        home.onBackPressed();
        waitForServerNote("会议记录", "改到周二");
        // Still two notes: leaving the opened note updated it in place instead of creating a
        // third.
        assertEquals(2, CLIENT.noteList().size());
    }

    @Test
    public void newNoteSavedOnPauseIsUpdatedWhenEditedOn() throws Exception {
        registerAndLogin(newName("hn"), "secret1");
        ActivityController<HomeActivity> c = controller(HomeActivity.class, new Intent());
        HomeActivity home = c.get();
        click(home, R.id.fabAddNote);
        type(home, R.id.etNoteTitle, "草稿");
        type(home, R.id.etNoteContent, "第一行");
        // Pausing saves the new note on the server.
        c.pause();
        waitForNotes(home, 1);
        c.resume();
        // Edited further after the resume. The back press must update the note created on pause
        // rather than add another, leaving exactly one.
        type(home, R.id.etNoteContent, "第一行\n第二行");
        home.onBackPressed();
        waitForServerNote("草稿", "第一行\n第二行");
        assertEquals(1, CLIENT.noteList().size());
    }

    @Test
    public void longPressDeletesNoteToRecycleBin() throws Exception {
        registerAndLogin(newName("hn"), "secret1");
        long id = CLIENT.noteCreate("旧笔记", "不要了");
        HomeActivity home = start(HomeActivity.class);
        waitForNotes(home, 1);

        // A long press opens a confirm dialog, and its positive button deletes.
        assertTrue(row(home, 0).performLongClick());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForNotes(home, 0);
        assertTrue(CLIENT.noteList().isEmpty());
        List<Models.RecycleItem> bin = CLIENT.recycleList();
        assertEquals(1, bin.size());
        // The recycle bin keeps the note's id and title.
        assertEquals(id, bin.get(0).id);
        assertEquals("旧笔记", bin.get(0).title);
    }

    @Test
    public void lockMakesNoteReadOnlyAndNewNoteIsSavedFirst() throws Exception {
        registerAndLogin(newName("hn"), "secret1");
        long id = CLIENT.noteCreate("日记", "今天晴");
        HomeActivity home = start(HomeActivity.class);
        waitForNotes(home, 1);
        EditText content = home.findViewById(R.id.etNoteContent);

        assertTrue(row(home, 0).performClick());
        // An opened note is editable, shown by a non-null key listener; locking removes the
        // listener.
        assertTrue(content.getKeyListener() != null);
        click(home, R.id.btnNoteLock);
        assertNull(content.getKeyListener());
        // NoteLockStore keeps the lock state per note id.
        assertTrue(NoteLockStore.isLocked(home, id));

        // leaving and reopening keeps it read-only; unlocking makes it editable again
        home.onBackPressed();
        assertTrue(row(home, 0).performClick());
        assertNull(content.getKeyListener());
        click(home, R.id.btnNoteLock);
        assertTrue(content.getKeyListener() != null);
        assertFalse(NoteLockStore.isLocked(home, id));
        home.onBackPressed();

        // locking an empty new note is refused; a new note with text is saved, then locked
        click(home, R.id.fabAddNote);
        // Locking an empty new note does nothing, and the field stays editable.
        click(home, R.id.btnNoteLock);
        assertTrue(content.getKeyListener() != null);
        type(home, R.id.etNoteTitle, "秘密");
        type(home, R.id.etNoteContent, "只读内容");
        // With text present, locking first creates the note on the server, then locks it under the
        // new id.
        click(home, R.id.btnNoteLock);
        assertNull(content.getKeyListener());
        waitForNotes(home, 2);
        Models.NoteItem created = serverNote("秘密");
        assertEquals("只读内容", created.content);
        assertTrue(NoteLockStore.isLocked(home, created.id));
        home.onBackPressed();
        // Leaving a locked new note creates no second copy: the server still has two notes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, CLIENT.noteList().size());
    }
}
