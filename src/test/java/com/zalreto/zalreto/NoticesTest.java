package com.zalreto.zalreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.reminder.TodoNoticeStore;
import com.zalreto.zalreto.ui.HomeActivity;
import com.zalreto.zalreto.ui.NoticesActivity;
import com.zalreto.zalreto.ui.PublishNoticeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class NoticesTest extends AppTestBase {

    /**
     * This is the same instance the activities use, so logging in through it switches the account
     * that the screens show.
     */
    private static final ZalretoClient CLIENT = ZalretoClient.getInstance();

    /** Taps a button on Home's profile page and starts the screen it asks for. */
    private static <T extends Activity> T openFromProfile(HomeActivity home, int id, Class<T> type) {
        // Started intents are drained until one targets the requested class; earlier intents are
        // skipped, and if none matches the assertion fails. The activity is then launched with
        // that exact intent so that its extras carry over.
        click(home, R.id.tabSettings);
        click(home, id);
        Intent next = nextStarted();
        while (next != null && !type.getName().equals(next.getComponent().getClassName())) {
            next = nextStarted();
        }
        assertNotNull(type.getSimpleName() + " opened", next);
        return start(type, next);
    }

    /** Registers and logs in user, returning the account's id. */
    private static long newUser(String user) throws Exception {
        registerAndLogin(user, "secret1");
        // Takes the first account the client lists after login as the new user's id.
        return CLIENT.accountList().get(0).id;
    }

    /** Publishes through the client as the site admin, then logs user back in. */
    private static long publishAsSiteAdmin(String user, String title, String content, long target) throws Exception {
        // Publishing requires the site admin account. The test user is logged back in afterwards
        // so the caller keeps acting as that user, and the new notice's id is returned.
        login(SITE_ADMIN, ADMIN_PASSWORD);
        long id = CLIENT.noticePublish(title, content, target);
        login(user, "secret1");
        return id;
    }

    /** Position of the listed notice with this title, waiting for the list to load. */
    private static int position(NoticesActivity screen, String title) {
        ListView lv = screen.findViewById(R.id.lvNotices);
        // Waits for the title to appear, then searches again to return the index, since the list
        // loads asynchronously.
        waitFor("notice " + title, () -> find(lv.getAdapter(), title) >= 0);
        return find(lv.getAdapter(), title);
    }

    /**
     * Linear search over the adapter's items, which are cast to NoticeItem; returns -1 when the
     * title is absent.
     */
    private static int find(ListAdapter adapter, String title) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(((Models.NoticeItem) adapter.getItem(i)).title)) return i;
        }
        return -1;
    }

    /** The row the list shows for this title, bound by the screen's own adapter. */
    private static View row(NoticesActivity screen, String title) {
        ListView lv = screen.findViewById(R.id.lvNotices);
        return lv.getAdapter().getView(position(screen, title), null, lv);
    }

    private static Models.NoticeItem item(NoticesActivity screen, String title) {
        ListView lv = screen.findViewById(R.id.lvNotices);
        return (Models.NoticeItem) lv.getAdapter().getItem(position(screen, title));
    }

    private static Models.NoticeItem serverNotice(long id) throws Exception {
        for (Models.NoticeItem n : CLIENT.noticeList()) if (n.id == id) return n;
        return null;
    }

    private static long unread() throws Exception {
        // The home badge counts both kinds of unread notice, so the expected figure is their sum.
        return CLIENT.noticeUnreadCount() + CLIENT.todoNoticeUnreadCount();
    }

    private static void waitForBadge(HomeActivity home, long count) {
        TextView badge = home.findViewById(R.id.tvNoticeBadge);
        // A count of zero expects the badge hidden (GONE); any other count expects it visible with
        // exactly that number as its text.
        waitFor("badge " + count, () -> count == 0 ? badge.getVisibility() == View.GONE
                : badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals(String.valueOf(count)));
    }

    private static void pressPositive() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's listener runs through the main looper, so the looper is idled after
        // asserting that the click was handled.
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsNewestFirstAndMarksReadOneOrAll() throws Exception {
        String user = newName("nt");
        long me = newUser(user);
        long older = publishAsSiteAdmin(user, "旧公告", "第一条", me);
        long newer = publishAsSiteAdmin(user, "新公告", "第二条", me);
        long todoNotice = CLIENT.todoNoticeAdd(7, "买菜", "2020-01-01 09:00", "2020-01-01 09:00:00");
        long unread = unread();
        HomeActivity home = start(HomeActivity.class);
        NoticesActivity screen = openFromProfile(home, R.id.btnNotice, NoticesActivity.class);
        waitForBadge(home, unread);

        assertTrue(position(screen, "新公告") < position(screen, "旧公告"));
        assertTrue(position(screen, "旧公告") < position(screen, "待办提醒"));
        // A notice sent to one user shows a targeted-user tag and an unread dot.
        assertEquals("指定用户", ((TextView) row(screen, "新公告").findViewById(R.id.tvNoticeBadge)).getText());
        assertEquals(View.VISIBLE, row(screen, "新公告").findViewById(R.id.dotUnread).getVisibility());

        // Tapping a notice opens a dialog whose title is the notice title and whose message starts
        // with its content. The tap also marks that notice read on the server, leaves the older
        // one unread, and lowers the badge by one.
        row(screen, "新公告").performClick();
        AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("新公告", shadowOf(detail).getTitle());
        assertTrue(shadowOf(detail).getMessage().toString().startsWith("第二条"));
        waitFor("marked read", () -> item(screen, "新公告").isRead);
        assertEquals("已标为已读", ShadowToast.getTextOfLatestToast());
        assertTrue(serverNotice(newer).isRead);
        assertFalse(serverNotice(older).isRead);
        waitForBadge(home, unread - 1);

        row(screen, "待办提醒").performClick();
        waitFor("todo notice read", () -> item(screen, "待办提醒").isRead);
        assertTrue(CLIENT.todoNoticeList().get(0).read);
        assertEquals(todoNotice, CLIENT.todoNoticeList().get(0).id);
        waitForBadge(home, unread - 2);

        // Mark-all-read clears the remaining notice, bringing the combined unread count and the
        // badge to zero.
        click(screen, R.id.tvReadAll);
        waitFor("all read", () -> "已全部标为已读".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(item(screen, "旧公告").isRead);
        assertEquals(0, unread());
        waitForBadge(home, 0);
    }

    @Test
    public void readingServerTodoNoticeMarksItsLocalCopyRead() throws Exception {
        newUser(newName("nl"));
        Context ctx = RuntimeEnvironment.getApplication();
        TodoNoticeStore.add(ctx, 9, "取快递", "2020-03-03 08:00");
        CLIENT.todoNoticeAdd(9, "取快递", "2020-03-03 08:00", "2020-03-03 08:00:00");
        NoticesActivity screen = openFromProfile(start(HomeActivity.class), R.id.btnNotice, NoticesActivity.class);
        ListView lv = screen.findViewById(R.id.lvNotices);
        // A one-element array lets the lambda record the index it finds.
        int[] server = {-1};
        waitFor("server copy listed", () -> {
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                // Items whose source is 1 are the server copies here; the loop keeps the last such
                // index.
                if (((Models.NoticeItem) lv.getAdapter().getItem(i)).source == 1) server[0] = i;
            }
            return server[0] >= 0;
        });
        lv.getAdapter().getView(server[0], null, lv).performClick();
        waitFor("server copy read", () -> ((Models.NoticeItem) lv.getAdapter().getItem(server[0])).isRead);
        assertEquals(0, TodoNoticeStore.unreadCount(ctx));
    }

    @Test
    public void ownerDeletesTodoNoticeOnlySiteAdminDeletesServerNotice() throws Exception {
        String user = newName("nd");
        long notice = publishAsSiteAdmin(user, "给你的", "内容", newUser(user));
        CLIENT.todoNoticeAdd(3, "交作业", "2020-02-02 10:00", "2020-02-02 10:00:00");
        NoticesActivity screen = openFromProfile(start(HomeActivity.class), R.id.btnNotice, NoticesActivity.class);

        // A normal user's long press on an admin notice opens no dialog, which shows up as the
        // latest dialog still being the same instance as before.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        row(screen, "给你的").performLongClick();
        assertSame("no delete offered to a user", before, ShadowAlertDialog.getLatestAlertDialog());
        row(screen, "待办提醒").performLongClick();
        pressPositive();
        waitFor("todo notice deleted", () -> find(((ListView) screen.findViewById(R.id.lvNotices)).getAdapter(), "待办提醒") < 0);
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        assertTrue(CLIENT.todoNoticeList().isEmpty());

        // The site admin's long press on the same notice does offer deletion. After deleting, the
        // notice is gone for the admin and also for the user it targeted.
        login(SITE_ADMIN, ADMIN_PASSWORD);
        long unread = unread();
        HomeActivity home = start(HomeActivity.class);
        NoticesActivity admin = openFromProfile(home, R.id.btnNotice, NoticesActivity.class);
        waitForBadge(home, unread);
        row(admin, "给你的").performLongClick();
        pressPositive();
        waitFor("notice deleted", () -> find(((ListView) admin.findViewById(R.id.lvNotices)).getAdapter(), "给你的") < 0);
        waitForBadge(home, unread - 1);
        assertEquals(null, serverNotice(notice));
        login(user, "secret1");
        assertEquals(null, serverNotice(notice));
    }

    @Test
    public void adminPublishesToOnePickedUserOrToAll() throws Exception {
        // An extra user is registered so that other accounts exist alongside the two that are
        // checked.
        register(newName("pa"), "secret1");
        String picked = newName("pick");
        String other = newName("other");
        register(picked, "secret1");
        register(other, "secret1");
        // Publishing is done as ADMIN, a separate account from SITE_ADMIN, and home shows the
        // publish row to this account.
        login(ADMIN, ADMIN_PASSWORD);
        int before = CLIENT.noticeList().size();
        HomeActivity home = start(HomeActivity.class);
        PublishNoticeActivity publish = openFromProfile(home, R.id.tvPublishNotice, PublishNoticeActivity.class);
        assertEquals(View.VISIBLE, home.findViewById(R.id.rowPublishNotice).getVisibility());

        // Title and content are checked locally one at a time, each with its own toast; the
        // unchanged server count shows nothing was published.
        click(publish, R.id.btnPublish);
        assertEquals("请输入公告标题", ShadowToast.getTextOfLatestToast());
        type(publish, R.id.etTitle, "只给你");
        click(publish, R.id.btnPublish);
        assertEquals("请输入公告内容", ShadowToast.getTextOfLatestToast());
        assertEquals(before, CLIENT.noticeList().size());

        PublishNoticeActivity screen = publish;
        // The picker's user list may load after the dialog opens, so each attempt reopens it,
        // selects the picked user if listed, and otherwise dismisses it before retrying.
        waitFor("picker lists " + picked, () -> {
            click(screen, R.id.tvTarget);
            AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
            ListAdapter names = picker.getListView().getAdapter();
            for (int i = 0; i < names.getCount(); i++) {
                // Each entry reads as the username followed by the same name in full-width
                // parentheses.
                if (names.getItem(i).toString().equals(picked + "（" + picked + "）")) {
                    shadowOf(picker).clickOnItem(i);
                    return true;
                }
            }
            picker.dismiss();
            return false;
        });
        assertEquals(picked + "（" + picked + "）", ((TextView) publish.findViewById(R.id.tvTarget)).getText().toString());
        type(publish, R.id.etContent, "悄悄话");
        click(publish, R.id.btnPublish);
        // A successful publish finishes the screen, which the test polls for.
        waitFor("published", publish::isFinishing);
        assertEquals("公告已发布", ShadowToast.getTextOfLatestToast());

        // With no target picked, the second notice goes to all users.
        publish = openFromProfile(home, R.id.tvPublishNotice, PublishNoticeActivity.class);
        type(publish, R.id.etTitle, "大家好");
        type(publish, R.id.etContent, "全体公告");
        click(publish, R.id.btnPublish);
        waitFor("published to all", publish::isFinishing);

        // The targeted notice reaches only the picked user, while the notice sent to everyone
        // reaches the other user too, stored with targetUserId 0.
        login(picked, "secret1");
        assertFalse(titled("只给你").isRead);
        assertFalse(titled("大家好").isRead);
        login(other, "secret1");
        assertEquals(null, titled("只给你"));
        assertEquals(0, titled("大家好").targetUserId);
    }

    private static Models.NoticeItem titled(String title) throws Exception {
        for (Models.NoticeItem n : CLIENT.noticeList()) if (title.equals(n.title)) return n;
        return null;
    }
}
