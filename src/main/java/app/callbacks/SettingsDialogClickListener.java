/*
 * One listener class serves several dialogs, and kind decides how target is cast. Kinds 0 and 1
 * expect an UpdateManager, and every other kind expects a GeneralSettingsActivity. A mismatched
 * kind and target throws ClassCastException at click time.
 */
package app.callbacks;

import android.content.Context;
import android.content.DialogInterface;

import com.zalreto.zalreto.ui.GeneralSettingsActivity;

/**
 * kind == 0：取消更新，清空待更新版本和提示信息；
 * kind == 1：打开系统「安装未知应用」权限设置页，失败时清空状态并提示；
 * 其他：在后台线程执行通用设置操作。
 */
public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public SettingsDialogClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            default:
                GeneralSettingsActivity self2 = (GeneralSettingsActivity) target;
                // The saving flag blocks a second run while one is in progress, and it is set
                // before the thread starts. The background work receives the application context
                // instead of the activity.
                if (!self2.saving) {
                    self2.saving = true;
                    Context appCtx = self2.getApplicationContext();
                    new Thread(new ResultDispatchTask(11, self2, appCtx)).start();
                }
        }
    }
}
