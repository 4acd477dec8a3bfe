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
public final class ProfileLoadTask3 implements Runnable {
    public final ProfileActivity activity;
    /**
     * Passed unchanged to postIfCurrent with each result.
     */
    public final int mode;

    public ProfileLoadTask3(ProfileActivity activity, int i) {
        this.activity = activity;
        this.mode = i;
    }

    @Override
    public void run() {
        int i = mode;
        ProfileActivity profileActivity = activity;
        try {
            Models.UserProfile profile = ZalretoClient.getInstance().profileGet();
            ProfileActivity.postIfCurrent(profileActivity, i, new ProfileApplyTask(this, profile));
        } catch (ZalretoException e) {
            ProfileActivity.postIfCurrent(profileActivity, i, new ErrorToastTask(8, this, e));
        }
    }
}
