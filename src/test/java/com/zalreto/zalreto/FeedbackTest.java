/*
 * Drives the user feedback screen, the admin feedback list and the message screens through real
 * activities. The ZalretoClient singleton is used both to seed data and to check what was stored.
 * Each test registers a fresh user, so rows are found by that username among any others. Switching
 * between the user and the admin is done by logging in again. Lists are read by asking each
 * adapter for newly built row views, polling with waitFor until asynchronous loads land.
 */
package com.zalreto.zalreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.ui.AdminFeedbackActivity;
import com.zalreto.zalreto.ui.FeedbackActivity;
import com.zalreto.zalreto.ui.MessageEditActivity;
import com.zalreto.zalreto.ui.MessageListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class FeedbackTest extends AppTestBase {

    /** All history rows of the user's feedback screen, as drawn. */
    private static String history(FeedbackActivity a) {
        ListView lv = a.findViewById(R.id.listHistory);
        StringBuilder sb = new StringBuilder();
        // Each row view is built anew with no recycled view and read as a single TextView; rows
        // end with '\n', so an empty list shows as its placeholder line plus a newline.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            sb.append(((TextView) lv.getAdapter().getView(i, null, lv)).getText()).append('\n');
        }
        return sb.toString();
    }

    /** Position of the first message row left by username, or -1. */
    private static int rowOf(ListView lv, String username) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Calls equals on the argument, so items with a null username are skipped rather than
            // throwing.
            if (username.equals(((Models.MessageItem) lv.getAdapter().getItem(i)).username)) return i;
        }
        return -1;
    }

    private static View tap(ListView lv, int position) {
        // The row is built before the click, so the caller sees it as it looked then, for example
        // still pending or still unread.
        View row = lv.getAdapter().getView(position, null, lv);
        // Goes through the ListView's item click listener with the adapter's id, as a real tap
        // would, which opens the row's dialog.
        lv.performItemClick(row, position, lv.getAdapter().getItemId(position));
        return row;
    }

    @Test
    public void userLeavesFeedbackAndSeesItInHistory() throws Exception {
        String user = newName("fb");
        registerAndLogin(user, "secret1");
        FeedbackActivity a = fromHome(R.id.tvFeedback, FeedbackActivity.class);
        waitFor("contact filled from profile", () -> (user + "@example.com").equals(text(a, R.id.etContact)));
        waitFor("empty history", () -> history(a).equals("还没有提交过反馈\n"));

        // Submitting with no content only shows a toast; nothing is sent, as the single server
        // message checked later confirms.
        click(a, R.id.btnSubmit);
        assertEquals("请填写反馈内容", ShadowToast.getTextOfLatestToast());

        type(a, R.id.etContent, "按钮太小了");
        click(a, R.id.btnSubmit);
        waitFor("history row", () -> history(a).startsWith("按钮太小了\n"));
        // The status follows a " · " separator after the content.
        assertTrue(history(a).contains(" · 待处理"));
        assertEquals("反馈已提交，感谢你的意见", ShadowToast.getTextOfLatestToast());
        // A successful submit clears the content box.
        assertEquals("", text(a, R.id.etContent));

        List<Models.MessageItem> mine = ZalretoClient.getInstance().messageMyList();
        assertEquals(1, mine.size());
        // Feedback is stored as an ordinary message whose contact name is the fixed feedback
        // label.
        assertEquals("用户反馈", mine.get(0).contactName);
        assertEquals(user + "@example.com", mine.get(0).contact);
        assertEquals("按钮太小了", mine.get(0).content);
    }

    @Test
    public void adminSetsStatusAndReplyShownInUsersHistory() throws Exception {
        String user = newName("fb");
        registerAndLogin(user, "secret1");
        // Created straight through the client as the logged-in user, skipping the form.
        ZalretoClient.getInstance().messageAdd("用户反馈", "qq 12345", "同步后闪退");

        login(ADMIN, ADMIN_PASSWORD);
        AdminFeedbackActivity admin = fromHome(R.id.tvFeedback, AdminFeedbackActivity.class);
        ListView lv = admin.findViewById(R.id.lvFeedbacks);
        waitFor("feedback listed", () -> rowOf(lv, user) >= 0);
        View row = tap(lv, rowOf(lv, user));
        // Read from the row built before saving: pending status, and contact name and contact
        // joined by " · ".
        assertEquals("待处理", ((TextView) row.findViewById(R.id.tvFbStatus)).getText().toString());
        assertEquals("用户反馈 · qq 12345", ((TextView) row.findViewById(R.id.tvFbContact)).getText().toString());

        // The tap opened this dialog, the latest one Robolectric saw.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioGroup) dialog.findViewById(R.id.rgStatus)).check(R.id.rbDone);
        ((EditText) dialog.findViewById(R.id.etReply)).setText("已在 2.2.91 修复");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polled with a fresh row view each time, since the adapter's data changes only once the
        // save returns.
        waitFor("row updated", () -> {
            View r = lv.getAdapter().getView(rowOf(lv, user), null, lv);
            return "回复：已在 2.2.91 修复".equals(((TextView) r.findViewById(R.id.tvFbReply)).getText().toString());
        });
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());

        login(user, "secret1");
        FeedbackActivity mine = start(FeedbackActivity.class);
        waitFor("reply in history", () -> history(mine).contains("同步后闪退\n"));
        // The user's history shows the new status and, on the next line, the reply with its
        // prefix.
        assertTrue(history(mine).contains(" · 已处理\n回复：已在 2.2.91 修复"));
    }

    @Test
    public void adminSavesSecondFeedbackWhileFirstSaveIsInFlight() throws Exception {
        String user = newName("fb");
        registerAndLogin(user, "secret1");
        ZalretoClient.getInstance().messageAdd("用户反馈", "qq 1", "第一条");
        ZalretoClient.getInstance().messageAdd("用户反馈", "qq 2", "第二条");

        login(ADMIN, ADMIN_PASSWORD);
        AdminFeedbackActivity admin = fromHome(R.id.tvFeedback, AdminFeedbackActivity.class);
        ListView lv = admin.findViewById(R.id.lvFeedbacks);
        waitFor("feedback listed", () -> rowOf(lv, user) >= 0);
        // The two feedbacks of this user are expected on adjacent rows, the second right after the
        // first.
        int first = rowOf(lv, user);
        // The second save starts before the looper runs the first save's result handling.
        for (int position : new int[]{first, first + 1}) {
            tap(lv, position);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((RadioGroup) dialog.findViewById(R.id.rgStatus)).check(R.id.rbProcessing);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Both rows must end up in the processing state; if one save lost or overwrote the other,
        // the count would stay at 1.
        waitFor("both saved", () -> {
            int processing = 0;
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                Models.MessageItem m = (Models.MessageItem) lv.getAdapter().getItem(i);
                if (user.equals(m.username) && "处理中".equals(m.status)) processing++;
            }
            return processing == 2;
        });
    }

    @Test
    public void messageIsSentThenListedAndReadMarkKept() throws Exception {
        String user = newName("msg");
        registerAndLogin(user, "secret1");
        MessageEditActivity edit = start(MessageEditActivity.class);
        // The name field starts with the username.
        assertEquals(user, text(edit, R.id.etMsgName));
        waitFor("contact filled", () -> (user + "@example.com").equals(text(edit, R.id.etMsgContact)));
        type(edit, R.id.etMsgContent, "想要深色模式");
        click(edit, R.id.btnMsgSubmit);
        // Sending finishes the edit screen.
        waitFor("sent", edit::isFinishing);
        assertEquals("留言已提交", ShadowToast.getTextOfLatestToast());

        login(ADMIN, ADMIN_PASSWORD);
        MessageListActivity list = start(MessageListActivity.class);
        ListView lv = list.findViewById(R.id.lvMessages);
        waitFor("message listed", () -> rowOf(lv, user) >= 0);
        View row = tap(lv, rowOf(lv, user));
        // Read from the row built before the tap, so the unread dot is still visible.
        assertEquals(View.VISIBLE, row.findViewById(R.id.viewUnread).getVisibility());
        assertEquals(user + " · 想要深色模式", ((TextView) row.findViewById(R.id.tvMsgSummary)).getText().toString());
        // Tapping a message opens a plain dialog with the details, fetched as the latest dialog
        // rather than as an AlertDialog.
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals("内容：想要深色模式", ((TextView) detail.findViewById(R.id.tvDetailContent)).getText().toString());
        assertEquals("联系方式：" + user + "@example.com",
                ((TextView) detail.findViewById(R.id.tvDetailContact)).getText().toString());

        // A second list screen loads afresh; its row for the same message has the unread dot
        // hidden, so the read mark outlived the first screen.
        MessageListActivity again = start(MessageListActivity.class);
        ListView lv2 = again.findViewById(R.id.lvMessages);
        waitFor("listed again", () -> rowOf(lv2, user) >= 0);
        View reread = lv2.getAdapter().getView(rowOf(lv2, user), null, lv2);
        assertEquals(View.GONE, reread.findViewById(R.id.viewUnread).getVisibility());
    }
}
