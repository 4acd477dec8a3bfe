/*
 * Runs on the UI thread to report the outcome of background loaders and tasks. Kind decides both
 * the cast applied to target and the action taken. Payload is usually a ZalretoException whose
 * message is formatted into a string resource. A kind paired with the wrong target type throws
 * ClassCastException when run, so posters must keep them matched. Kinds 9, 12 and 17 carry success
 * data instead of an error. Kind 19 blocks on a network call and then posts kind 18 or
 * DispatchRunnable 14 back to the UI thread.
 */
package app.callbacks;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.RegisterActivity;
import com.zalreto.zalreto.ui.ResetPasswordActivity;

import app.crash.DispatchRunnable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Posted callbacks of the loaders and tasks, mostly failure toasts; the kind
 * selects the target type and the behavior. Kind 19 runs the password-reset
 * request itself and posts its result to the UI thread.
 */
public final class ErrorToastTask implements Runnable {

    /**
     * Values 0, 3, 9, 10, 12, 13 and 16 to 20 have cases; any other value does nothing.
     */
    public final int kind;
    /**
     * The object that posted this task. Most cases reach the activity through its activity field;
     * kind 18 reaches it through another ErrorToastTask.
     */
    public final Object target;
    /**
     * A ZalretoException for the failure kinds, a List for kinds 9 and 12 (kind 9 also accepts
     * null), and a String for kinds 17 and 19.
     */
    public final Object payload;

    public ErrorToastTask(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MessageListLoadTask task = (MessageListLoadTask) target;
                Context ctx = task.activity;
                Toast.makeText(ctx,
                        ctx.getString(R.string.message_load_failed,
                                ((ZalretoException) payload).getMessage()),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            case 3:
                NoticeReadTask readTask = (NoticeReadTask) target;
                Context readContext = readTask.activity;
                Toast.makeText(readContext,
                        readContext.getString(R.string.notice_list_load_failed,
                                ((ZalretoException) payload).getMessage()),
                        Toast.LENGTH_LONG).show();
                return;
            case 9:
                AccountLoadTask loadTask = (AccountLoadTask) target;
                List<Models.AccountItem> items = (List<Models.AccountItem>) payload;
                // A null list is replaced by an empty one, so code that iterates accounts, such as
                // the target picker in PublishNoticeClickListener, gets an empty loop instead of a
                // null.
                loadTask.activity.users = items == null ? new ArrayList<>() : items;
                return;
            case 10: {
                AccountLoadTask task = (AccountLoadTask) target;
                Context ctx = task.activity;
                Toast.makeText(ctx,
                        ctx.getString(R.string.publish_notice_load_users_failed,
                                ((ZalretoException) payload).getMessage()),
                        Toast.LENGTH_LONG).show();
                return;
            }
            case 12: {
                RecycleLoader loader = (RecycleLoader) target;
                // Contents are replaced in place, so the activity keeps the same list instance,
                // and then the adapter is notified.
                loader.activity.items.clear();
                loader.activity.items.addAll((List) payload);
                loader.activity.adapter.notifyDataSetChanged();
                // 0 is View.VISIBLE and 8 is View.GONE, so the empty placeholder shows only when
                // the refilled list has no items.
                loader.activity.tvEmpty.setVisibility(loader.activity.items.isEmpty() ? View.VISIBLE : View.GONE);
                return;
            }
            case 13: {
                RecycleLoader loader = (RecycleLoader) target;
                Context ctx = loader.activity;
                Toast.makeText(ctx,
                        ctx.getString(R.string.recycle_load_failed,
                                ((ZalretoException) payload).getMessage()),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            case 16: {
                ApiCallTask task = (ApiCallTask) target;
                RegisterActivity a = (RegisterActivity) task.activity;
                String error_message = ((ZalretoException) payload).getMessage();
                Pattern pattern = RegisterActivity.USERNAME_PATTERN;
                // Shows the server's message on the register form instead of a toast.
                a.showError(error_message);
                return;
            }
            case 17: {
                ResetPasswordEmailTask task = (ResetPasswordEmailTask) target;
                // Fills the email only when the field is blank after trimming, so text the user
                // typed is never overwritten.
                if (task.activity.emailInput.getText().toString().trim().isEmpty()) {
                    task.activity.emailInput.setText((String) payload);
                    return;
                }
                return;
            }
            case 18: {
                // Kind 18 is posted by kind 19 with itself as target, so the activity is that
                // task's target.
                ResetPasswordActivity a = (ResetPasswordActivity) ((ErrorToastTask) target).target;
                String error_message = ((ZalretoException) payload).getMessage();
                Pattern pattern2 = ResetPasswordActivity.EMAIL_PATTERN;
                a.showError(error_message);
                a = (ResetPasswordActivity) ((ErrorToastTask) target).target;
                // Clears resetting and re-enables the get-code button, so the user can send
                // another request after a failure.
                a.resetting = false;
                a = (ResetPasswordActivity) ((ErrorToastTask) target).target;
                a.getCodeButton.setEnabled(true);
                return;
            }
            case 19: {
                // Kind 19 does the blocking reset request itself, so it must be executed on a
                // background thread rather than posted to the UI thread.
                Object tgt = target;
                try {
                    ZalretoClient.getInstance().resetRequest((String) payload);
                    ResetPasswordActivity a = (ResetPasswordActivity) tgt;
                    // Both the success and failure posts pass this task as their target, and kind
                    // 18 unwraps it to reach the activity.
                    a.runOnUiThread(new DispatchRunnable(14, this));
                } catch (ZalretoException e) {
                    ResetPasswordActivity a = (ResetPasswordActivity) tgt;
                    a.runOnUiThread(new ErrorToastTask(18, this, e));
                }
                return;
            }
            case 20: {
                ApiCallTask task = (ApiCallTask) target;
                ResetPasswordActivity a = (ResetPasswordActivity) task.activity;
                String error_message = ((ZalretoException) payload).getMessage();
                Pattern pattern3 = ResetPasswordActivity.EMAIL_PATTERN;
                a.showError(error_message);
                return;
            }
        }
    }
}
