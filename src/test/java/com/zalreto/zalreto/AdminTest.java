package com.zalreto.zalreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.AccountManageActivity;
import com.zalreto.zalreto.ui.UserDataViewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AdminTest extends AppTestBase {

    /** Position of the account row for username, or -1. */
    private static int rowOf(ListView lv, String username) {
        // Compares usernames in list order and returns the first match.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (username.equals(((Models.AccountItem) lv.getAdapter().getItem(i)).username)) return i;
        }
        return -1;
    }

    private static AccountManageActivity accounts(String mustList) {
        AccountManageActivity a = fromHome(R.id.tvDeleteAccount, AccountManageActivity.class);
        ListView lv = a.findViewById(R.id.lvAccounts);
        // The list fills from a background load, so it waits until the named account appears.
        waitFor("accounts listed", () -> rowOf(lv, mustList) >= 0);
        return a;
    }

    private static void longPress(ListView lv, int position) {
        // Builds a fresh row view and calls the list's long-click listener directly, as a real
        // long press would.
        View row = lv.getAdapter().getView(position, null, lv);
        lv.getOnItemLongClickListener().onItemLongClick(lv, row, position, lv.getAdapter().getItemId(position));
    }

    @Test
    public void adminDeletesAccountWhichCanNoLongerLogIn() throws Exception {
        String victim = newName("del");
        register(victim, "secret1");
        login(ADMIN, ADMIN_PASSWORD);
        ListView lv = accounts(victim).findViewById(R.id.lvAccounts);

        int self = rowOf(lv, ACCOUNT_ADMIN);
        View selfRow = lv.getAdapter().getView(self, null, lv);
        assertEquals(View.VISIBLE, selfRow.findViewById(R.id.tvAccAdmin).getVisibility());
        longPress(lv, self);
        // The admin's own row answers a long press with this toast.
        assertEquals("管理员账户不能注销", ShadowToast.getTextOfLatestToast());

        longPress(lv, rowOf(lv, victim));
        // Confirms the deletion through the dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // rowOf also returns -1 for an empty list, so the count check keeps a list that is still
        // reloading from passing.
        waitFor("row gone", () -> rowOf(lv, victim) < 0 && lv.getAdapter().getCount() > 0);
        assertEquals("已注销账户 " + victim, ShadowToast.getTextOfLatestToast());
        // Any ZalretoException is accepted; the message is not checked.
        try {
            ZalretoClient.getInstance().login(victim, "secret1");
            fail("deleted account logged in");
        } catch (ZalretoException expected) {
        }
    }

    @Test
    public void tappingAccountShowsThatUsersData() throws Exception {
        String owner = newName("udv");
        registerAndLogin(owner, "secret1");
        ZalretoClient.getInstance().noteCreate("购物清单", "牛奶 面包");
        ZalretoClient.getInstance().todoCreate("交房租", false);
        login(ADMIN, ADMIN_PASSWORD);
        ListView lv = accounts(owner).findViewById(R.id.lvAccounts);
        int pos = rowOf(lv, owner);
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));

        Intent next = nextStarted();
        assertEquals(UserDataViewActivity.class.getName(), next.getComponent().getClassName());
        UserDataViewActivity view = start(UserDataViewActivity.class, next);
        // The data loads in the background; the notes title showing a count of 1 signals it has
        // arrived.
        waitFor("data shown", () -> "笔记（1）".equals(text(view, R.id.tvUdvNotesTitle)));
        assertEquals("待办（1）", text(view, R.id.tvUdvTodosTitle));
        assertTrue(text(view, R.id.tvUdvInfo).contains("用户名：" + owner + "\n邮箱：" + owner + "@example.com"));
        LinearLayout notes = view.findViewById(R.id.llUdvNotes);
        LinearLayout todos = view.findViewById(R.id.llUdvTodos);
        assertEquals("购物清单", ((TextView) notes.getChildAt(0)).getText().toString());
        // The note's second child holds the body followed by an update line.
        assertTrue(((TextView) notes.getChildAt(1)).getText().toString().startsWith("牛奶 面包\n更新于 "));
        assertTrue(((TextView) todos.getChildAt(0)).getText().toString().startsWith("○ 交房租"));
    }
}
