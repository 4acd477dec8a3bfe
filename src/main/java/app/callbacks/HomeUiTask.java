/*
 * Runs one of several home-page jobs on whatever thread posts it, with action choosing the branch.
 * Actions 0 and the default focus noteContentInput and raise the keyboard unless suppressKeyboard
 * is set. Action 1 checks due reminders and then reschedules them. Action 2 makes two blocking
 * server calls and hands the result to UnreadBadgeTask, or to UnreadBadgeFallbackTask on failure,
 * through runOnUiThread. Action 2 therefore must run off the UI thread, while the other actions
 * touch views and need the UI thread.
 */
package app.callbacks;

import app.todo.TodoNoticeStore;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.HomeActivity;

/**
 * Runnable posted from HomeActivity. One class covers several home-page
 * posts, with a discriminator selecting the behavior.
 *
 * 0 -> focus the note-content field and show the keyboard
 * 1 -> check due reminders and reschedule reminders
 * 2 -> fetch the unread notice counts (off the UI thread) and post the
 *      result back through runOnUiThread
 * other -> like 0, unless the activity is finishing
 * @see HomeActivity
 */
public final class HomeUiTask implements Runnable {

    /**
     * Values other than 0, 1 and 2 all fall through to the default branch in run().
     */
    public final int action;
    public final HomeActivity activity;

    public HomeUiTask(HomeActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        HomeActivity a = activity;
        switch (action) {
            case 0: // focus + show the IME
                if (!a.suppressKeyboard) {
                    a.noteContentInput.requestFocus();
                    a.toggleKeyboard(a.noteContentInput, true);
                }
                return;
            case 1: // reminder check + rescheduling
                // The order is fixed: the due check always runs before scheduleReminder.
                a.checkDueReminders();
                a.scheduleReminder();
                return;
            case 2: // fetch the unread notice counts
                try {
                    // Both counts are added as a long. If either call throws, control jumps to the
                    // catch, so no partial total is ever posted.
                    long total = ZalretoClient.getInstance().noticeUnreadCount()
                            + ZalretoClient.getInstance().todoNoticeUnreadCount();
                    // The latest id is read on this worker thread in both branches, so each UI
                    // task gets it without reading it again.
                    int latestId = TodoNoticeStore.getLatestId(a);
                    a.runOnUiThread(new UnreadBadgeTask(this, total, latestId));
                } catch (ZalretoException e) {
                    int latestId = TodoNoticeStore.getLatestId(a);
                    // On failure the fallback task receives the latest id and 0 in place of the
                    // counts.
                    a.runOnUiThread(new UnreadBadgeFallbackTask(this, latestId, 0));
                }
                return;
            default: // show the keyboard unless the activity is finishing
                // Unlike action 0, this branch also does nothing when the activity is finishing.
                if (!a.isFinishing() && !a.suppressKeyboard) {
                    a.noteContentInput.requestFocus();
                    a.toggleKeyboard(a.noteContentInput, true);
                }
                return;
        }
    }
}
