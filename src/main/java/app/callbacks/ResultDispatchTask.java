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
import android.widget.Toast;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.GeneralSettingsActivity;
import com.zalreto.zalreto.ui.HomeActivity;
import com.zalreto.zalreto.ui.MessageEditActivity;

import app.crash.DispatchRunnable;

import java.util.List;

// 按 kind 分派的界面回调与后台任务
public final class ResultDispatchTask implements Runnable {
    /**
     * Selects the case in run; values without a case fall to the default message-list case.
     */
    public final int kind;
    public final Object target;
    /**
     * Result, value or exception for the case; null is handled only in case 4.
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
                if (TextUtils.isEmpty(t.activity.etContact.getText().toString().trim())) {
                    String email = (String) payload;
                    if (!TextUtils.isEmpty(email)) t.activity.etContact.setText(email);
                }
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
            case 23: { // TodoProgressUpdateTask
                Activity a = ((TodoProgressUpdateTask) target).activity;
                Toast.makeText(a, "保存失败：" + ((ZalretoException) payload).getMessage(), Toast.LENGTH_SHORT).show();
                break;
            }
            case 25: { // TodoDeleter
                Activity a = ((TodoDeleter) target).activity;
                Toast.makeText(a, "删除失败：" + ((ZalretoException) payload).getMessage(), Toast.LENGTH_SHORT).show();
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
                // appended to the current items rather than replacing them, and adapter is then
                // notified.
                MessageListLoadTask t = (MessageListLoadTask) target;
                t.items.addAll((List) payload);
                t.adapter.notifyDataSetChanged();
            }
        }
    }
}
