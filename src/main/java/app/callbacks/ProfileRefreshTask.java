/*
 * Background profile fetch for ProfileActivity. Success is handed to ProfileApplyTask. Failure
 * goes to ErrorToastTask kind 8, which restores name and id from the session and shows a toast.
 * Both results are routed through ProfileActivity.postIfCurrent along with mode, so that method
 * decides whether each one is posted.
 */
package app.callbacks;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.ProfileActivity;

/**
 * 个人资料加载：用服务端 profile 刷新本地会话和页面展示
 * @see ProfileActivity
 */
public final class ProfileRefreshTask implements Runnable {
    public final ProfileActivity activity;
    /**
     * Passed unchanged to postIfCurrent with each result.
     */
    public final int mode;

    public ProfileRefreshTask(ProfileActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run() {
        try {
            Models.UserProfile profile = ZalretoClient.getInstance().profileGet();
            ProfileActivity.postIfCurrent(activity, mode, new ProfileApplyTask(this, profile));
        } catch (ZalretoException e) {
            ProfileActivity.postIfCurrent(activity, mode, new ErrorToastTask(8, this, e));
        }
    }
}
