/*
 * Performs one server call and posts its outcome back to the calling activity's UI thread.
 * taskKind is fixed by the constructor used: 0 calls messageUpdateStatus for an
 * AdminFeedbackActivity, and 1 calls noticePublish for a PublishNoticeActivity. Each branch posts
 * a success task or an error task, then a closing task from finally.
 */
package app.callbacks;

import android.app.Activity;

import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.AdminFeedbackActivity;
import com.zalreto.zalreto.ui.PublishNoticeActivity;

public final class ServerCallTask implements Runnable {
    /**
     * Set only by the constructors; run casts activity to the type that matches this value, so the
     * two must agree.
     */
    public final int taskKind;
    public final Activity activity;
    public final long targetId;
    public final String title;
    public final String content;

    public ServerCallTask(AdminFeedbackActivity activity, long targetId, String title, String content) {
        this.taskKind = 0;
        this.activity = activity;
        this.targetId = targetId;
        this.title = title;
        this.content = content;
    }

    /**
     * Takes title and content before targetId, unlike the feedback constructor, but stores them in
     * the same fields.
     */
    public ServerCallTask(PublishNoticeActivity activity, String title, String content, long targetId) {
        this.taskKind = 1;
        this.activity = activity;
        this.title = title;
        this.content = content;
        this.targetId = targetId;
    }

    @Override
    public final void run() {
        // Any value other than 0 takes the publish branch.
        switch (this.taskKind) {
            case 0: {
                AdminFeedbackActivity activity = (AdminFeedbackActivity) this.activity;
                try {
                    ZalretoClient.getInstance().messageUpdateStatus(this.targetId, this.title, this.content);
                    activity.runOnUiThread(new FeedbackResultUiTask(this, 0));
                } catch (ZalretoException error) {
                    activity.runOnUiThread(new ResultDispatchTask(1, this, error));
                } finally {
                    // The finally task is posted after the success or error task. It is posted
                    // even when another exception escapes, which then propagates after it.
                    activity.runOnUiThread(new FeedbackResultUiTask(this, 1));
                }
                return;
            }
            default: {
                PublishNoticeActivity activity = (PublishNoticeActivity) this.activity;
                try {
                    ZalretoClient.getInstance().noticePublish(this.title, this.content, this.targetId);
                    activity.runOnUiThread(new NoticePublishUiTask(this, 0));
                } catch (ZalretoException error) {
                    activity.runOnUiThread(new ErrorToastTask(11, this, error));
                } finally {
                    activity.runOnUiThread(new NoticePublishUiTask(this, 1));
                }
                return;
            }
        }
    }
}
