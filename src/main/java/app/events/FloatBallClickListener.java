/*
 * Routes clicks on the floating ball's views to the owning FloatBallService and picks the action
 * by kind: 0 hides the input with true, 1 submits the input and opens HomeActivity, and any other
 * value shows the input field.
 */
package app.events;

import android.content.Intent;
import android.view.View;

import com.zalreto.zalreto.floatball.FloatBallService;
import com.zalreto.zalreto.ui.HomeActivity;

/**
 * 悬浮球相关{@link View.OnClickListener}的统一实现，通过{@link #kind}区分动作。
 * 业务逻辑由{@link #owner}自己实现。
 */
public final class FloatBallClickListener implements View.OnClickListener {

    public final FloatBallService owner;
    public final int kind;

    /**
     * @param owner 实际持有动作逻辑的宿主服务
     * @param kind  动作分类
     */
    public FloatBallClickListener(FloatBallService owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                owner.removeNoteWindow(true);
                break;
            case 1:
                // 提交输入后跳转 HomeActivity，随即退出输入态
                owner.saveNoteIfNeeded();
                // NEW_TASK is required when starting an activity from a Service context; CLEAR_TOP
                // brings back an existing HomeActivity on the stack instead of stacking another
                // one.
                owner.startActivity(new Intent(owner, HomeActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                owner.removeNoteWindow(false);
                break;
            default:
                owner.enterNoteInputMode();
                break;
        }
    }
}
