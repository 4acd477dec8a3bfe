/*
 * Routes many unrelated callbacks through one Runnable: kind selects a case, target is the object
 * that started the work, and payload carries its result, value or exception. Most kinds are posted
 * with runOnUiThread and only update views or show toasts. Kinds 11 and 16 instead make a blocking
 * client call inside run and post their own follow-ups. Kinds 10 and 15 handle those failures by
 * reaching back through the failed task's target and payload. Each case casts target and payload
 * to the types it expects, so callers must pair the kind with matching objects or run throws
 * ClassCastException.
 */
package app.callbacks;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.zalreto.R;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.AdminFeedbackActivity;
import com.zalreto.zalreto.ui.FeedbackActivity;
import com.zalreto.zalreto.ui.GeneralSettingsActivity;
import com.zalreto.zalreto.ui.HomeActivity;
import com.zalreto.zalreto.ui.MessageEditActivity;

import app.crash.DispatchRunnable;
import app.events.BackgroundJob;
import app.theme.SessionManager;

import java.util.ArrayList;
import java.util.List;

// 按 kind 分派的界面回调与后台任务
public final class ResultDispatchTask implements Runnable {
    /**
     * Selects the case in run; values outside 0 to 28 fall to the default message-list case.
     */
    public final int kind;
    public final Object target;
    /**
     * Result, value or exception for the case; null is handled only in cases 0, 2, 4 and 6.
     */
    public final Object payload;

    public ResultDispatchTask(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: { // AccountActionTask
                AccountActionTask a = (AccountActionTask) target;
                a.activity.busy = false;
                Context c = a.activity;
                String msg = (String) payload;
                // A null payload means success: the text comes from the resource id in mode
                // formatted with role, and the accounts are reloaded. A non-null payload is error
                // text shown as-is with no reload, and busy is cleared either way.
                Toast.makeText(c, msg != null ? msg : c.getString(a.mode, a.role), Toast.LENGTH_LONG).show();
                if ((String) payload == null) a.activity.loadAccounts();
                break;
            }
            case 1: { // ServerCallTask
                ServerCallTask t = (ServerCallTask) target;
                // Failure cases like this one format the exception's message into a string
                // resource; others prepend literal text.
                Context a = (AdminFeedbackActivity) t.activity;
                Toast.makeText(a, a.getString(R.string.admin_feedback_update_failed,
                        ((ZalretoException) payload).getMessage()), Toast.LENGTH_SHORT).show();
                break;
            }
            case 2: { // AdminFeedbackLoader
                AdminFeedbackLoader t = (AdminFeedbackLoader) target;
                AdminFeedbackAdapter adapter = t.activity.feedbackAdapter;
                List list = (List) payload;
                ArrayList items = adapter.items;
                // The adapter's list is cleared and refilled in place, so a null payload just
                // empties it.
                items.clear();
                if (list != null) {
                    items.addAll(list);
                }
                adapter.notifyDataSetChanged();
                break;
            }
            case 3: { // AdminFeedbackLoader
                AdminFeedbackLoader t = (AdminFeedbackLoader) target;
                Activity a = t.activity;
                Toast.makeText(a, a.getString(R.string.admin_feedback_load_failed,
                        ((ZalretoException) payload).getMessage()), Toast.LENGTH_SHORT).show();
                break;
            }
            case 4: { // FeedbackEmailLoader
                FeedbackEmailLoader t = (FeedbackEmailLoader) target;
                // The loaded email fills the contact field only if the user has typed nothing
                // there after trimming, and only if the email itself is not empty.
                if (TextUtils.isEmpty(t.activity.contactInput.getText().toString().trim())) {
                    String e = (String) payload;
                    if (!TextUtils.isEmpty(e)) t.activity.contactInput.setText(e);
                }
                break;
            }
            case 5: { // BackgroundJob
                Context a = (FeedbackActivity) ((BackgroundJob) target).owner;
                Toast.makeText(a, a.getString(R.string.feedback_submit_failed,
                        ((ZalretoException) payload).getMessage()), Toast.LENGTH_SHORT).show();
                break;
            }
            case 6: { // MessageListLoader
                MessageListLoader t = (MessageListLoader) target;
                FeedbackAdapter adapter = t.activity.historyAdapter;
                List list = (List) payload;
                ArrayList items = adapter.items;
                // A null payload leaves the history empty, which FeedbackAdapter shows as one
                // placeholder row.
                items.clear();
                if (list != null) {
                    items.addAll(list);
                }
                adapter.notifyDataSetChanged();
                break;
            }
            case 7: { // MessageListLoader
                MessageListLoader t = (MessageListLoader) target;
                Activity a = t.activity;
                Toast.makeText(a, a.getString(R.string.feedback_load_failed,
                        ((ZalretoException) payload).getMessage()), Toast.LENGTH_SHORT).show();
                break;
            }
            case 8: { // ProfileLoadTask
                ProfileLoadTask t = (ProfileLoadTask) target;
                Toast.makeText(t.activity, "资料加载失败：" + ((ZalretoException) payload).getMessage(),
                        Toast.LENGTH_SHORT).show();
                // Unlike case 17, a failed profile load here also closes the activity.
                t.activity.finish();
                break;
            }
            case 9: { // ApiCallTask
                Activity a = (GeneralSettingsActivity) ((ApiCallTask) target).activity;
                Toast.makeText(a, "保存失败：" + ((ZalretoException) payload).getMessage(), Toast.LENGTH_SHORT).show();
                break;
            }
            case 10: { // ResultDispatchTask
                ResultDispatchTask t = (ResultDispatchTask) target;
                // target is the case-11 task, so its target is the settings activity and its
                // payload is the Context used for the toast.
                Toast.makeText((Context) t.payload, ((GeneralSettingsActivity) t.target).getString(
                        R.string.profile_delete_self_failed,
                        ((ZalretoException) payload).getMessage()), Toast.LENGTH_LONG).show();
                break;
            }
            case 11: { // 注销账号（GeneralSettingsActivity）
                GeneralSettingsActivity a = (GeneralSettingsActivity) target;
                // Makes the blocking deletion call itself and posts each outcome back with
                // runOnUiThread. The failure path needs payload to be a Context for case 10.
                try {
                    ZalretoClient.getInstance().accountDeleteSelf();
                    a.runOnUiThread(new DeleteSelfTask(this, 0));
                } catch (ZalretoException e) {
                    a.runOnUiThread(new ResultDispatchTask(10, this, e));
                } finally {
                    // Posted from finally, so DeleteSelfTask with 1 follows success and failure
                    // alike, after whichever task the try posted.
                    a.runOnUiThread(new DeleteSelfTask(this, 1));
                }
                break;
            }
            case 12: { // SyncTask
                SyncTask t = (SyncTask) target;
                Activity a = t.activity;
                // Both refresh indicators are stopped so neither keeps spinning after the failed
                // sync.
                t.activity.notesRefresh.setRefreshing(false);
                t.activity.todosRefresh.setRefreshing(false);
                Toast.makeText(a, "同步失败：" + ((ZalretoException) payload).getMessage(),
                        Toast.LENGTH_LONG).show();
                break;
            }
            case 13: { // HomeLoadAllTask
                Toast.makeText(((HomeLoadAllTask) target).activity, "同步失败：" + ((ZalretoException) payload).getMessage(),
                        Toast.LENGTH_LONG).show();
                break;
            }
            case 14: { // HomeActivity.toggleKeyboard
                HomeActivity a = (HomeActivity) target;
                android.view.View current = (android.view.View) payload;
                a.toggleKeyboard(current, false);
                a.searchInput.clearFocus();
                a.newTodoInput.clearFocus();
                break;
            }
            case 15: { // ResultDispatchTask
                // target is the case-16 task, whose own target is the HomeActivity.
                Activity a = (HomeActivity) ((ResultDispatchTask) target).target;
                Toast.makeText(a, "头像上传失败：" + ((ZalretoException) payload).getMessage(),
                        Toast.LENGTH_LONG).show();
                break;
            }
            case 16: { // 上传头像（HomeActivity）
                HomeActivity a = (HomeActivity) target;
                try {
                    // payload is the avatar value given to the blocking client call. Success posts
                    // DispatchRunnable 5 and failure posts case 15.
                    ZalretoClient.getInstance().accountUpdateAvatar((String) payload);
                    a.runOnUiThread(new DispatchRunnable(5, this));
                } catch (ZalretoException e) {
                    a.runOnUiThread(new ResultDispatchTask(15, this, e));
                }
                break;
            }
            case 17: { // ProfileLoader
                ProfileLoader t = (ProfileLoader) target;
                t.activity.userNameText.setText(SessionManager.get("nickname"));
                t.activity.userIdText.setText(SessionManager.get("username"));
                Toast.makeText(t.activity, "资料加载失败：" + ((ZalretoException) payload).getMessage(),
                        Toast.LENGTH_SHORT).show();
                break;
            }
            case 18: { // NoteAutoSaveTask
                NoteAutoSaveTask t = (NoteAutoSaveTask) target;
                HomeActivity a = t.activity;
                a.saving = false;
                // The save key is cleared only when this save belongs to the current edit version,
                // so a late failure of an older save cannot reset state for newer edits.
                if (t.sequence == a.editVersion) a.lastSaveKey = "";
                Toast.makeText(t.context, a.getString(R.string.home_auto_save_failed,
                        ((ZalretoException) payload).getMessage()), Toast.LENGTH_LONG).show();
                // Called after saving is cleared, so resumePendingSave sees no save in flight.
                HomeActivity.resumePendingSave(t.activity);
                break;
            }
            case 19: { // NoteAutoSaveTask
                NoteAutoSaveTask t = (NoteAutoSaveTask) target;
                HomeActivity a = t.activity;
                a.saving = false;
                if (t.sequence == a.editVersion) a.lastSaveKey = "";
                Exception error = (Exception) payload;
                Object[] args = new Object[1];
                // An exception without a message falls back to its class name; for example, a bare
                // NullPointerException shows as "NullPointerException".
                args[0] = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
                Toast.makeText(t.context, a.getString(R.string.home_auto_save_failed, args),
                        Toast.LENGTH_LONG).show();
                HomeActivity.resumePendingSave(t.activity);
                break;
            }
            case 20: { // NoteDeleteTask
                Toast.makeText(((NoteDeleteTask) target).activity, "删除失败：" + ((ZalretoException) payload).getMessage(),
                        Toast.LENGTH_SHORT).show();
                break;
            }
            case 21: { // ApiCallTask
                Activity a = (HomeActivity) ((ApiCallTask) target).activity;
                Toast.makeText(a, "添加失败：" + ((ZalretoException) payload).getMessage(), Toast.LENGTH_SHORT).show();
                break;
            }
            case 22: { // TodoUpdateTask
                TodoUpdateTask t = (TodoUpdateTask) target;
                Activity a = t.activity;
                Toast.makeText(a, "更新失败：" + ((ZalretoException) payload).getMessage(), Toast.LENGTH_SHORT).show();
                t.activity.refreshData();
                break;
            }
            case 23: { // TodoProgressUpdateTask
                Activity a = ((TodoProgressUpdateTask) target).activity;
                Toast.makeText(a, "保存失败：" + ((ZalretoException) payload).getMessage(), Toast.LENGTH_SHORT).show();
                break;
            }
            case 24: { // TodoUpdateTask2（提醒）
                TodoUpdateTask2 t = (TodoUpdateTask2) target;
                Activity a = t.activity;
                Toast.makeText(a, "设置提醒失败：" + ((ZalretoException) payload).getMessage(), Toast.LENGTH_SHORT).show();
                break;
            }
            case 25: { // TodoDeleter
                Activity a = ((TodoDeleter) target).activity;
                Toast.makeText(a, "删除失败：" + ((ZalretoException) payload).getMessage(), Toast.LENGTH_SHORT).show();
                break;
            }
            case 26: { // AutoLoginTask
                AutoLoginTask t = (AutoLoginTask) target;
                // Login failures go to the activity's own error display rather than a toast.
                t.activity.showError("自动登录失败：" + ((ZalretoException) payload).getMessage());
                break;
            }
            case 27: { // LoginTask
                LoginTask t = (LoginTask) target;
                t.activity.showError(((ZalretoException) payload).getMessage());
                break;
            }
            case 28: { // MessageEditActivity
                MessageEditActivity me = (MessageEditActivity) ((ApiCallTask) target).activity;
                Toast.makeText(me, me.getString(R.string.message_submit_failed,
                        ((ZalretoException) payload).getMessage()), Toast.LENGTH_SHORT).show();
                break;
            }
            default: {
                // The fallback treats any unknown kind as a loaded message list. payload is
                // appended to the current items rather than replacing them, and listener is then
                // notified.
                MessageListLoadTask t = (MessageListLoadTask) target;
                t.items.addAll((List) payload);
                t.listener.notifyDataSetChanged();
            }
        }
    }
}
