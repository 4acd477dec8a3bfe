/*
 * Routes many unrelated callbacks through one Runnable: kind selects a case, target is the object
 * that started the work, and payload carries its result, value or exception. Most kinds are posted
 * with runOnUiThread and only update views or show toasts. Kind 11 instead makes a blocking
 * client call inside run and posts its own follow-ups. Kind 10 handles that failure by reaching
 * back through the failed task's target and payload. Each case casts target and payload
 * to the types it expects, so callers must pair the kind with matching objects or run throws
 * ClassCastException.
 */
package app.callbacks;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.GeneralSettingsActivity;



// 按 kind 分派的界面回调与后台任务
public final class ResultDispatchTask implements Runnable {
    /**
     * Selects the case in run; values outside 0 to 28 fall to the default message-list case.
     */
    public final int kind;
    public final Object target;
    /**
     * Result, value or exception for the case; it is never null in the kept cases.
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
        }
    }
}
