/*
 * Runs when the update dialog is cancelled rather than answered by a button. It resets the
 * UpdateManager the same way as the kind 0 button in SettingsDialogClickListener.
 */
package app.callbacks;

import android.content.DialogInterface;

/** 更新弹窗的取消回调：清空待更新版本和提示信息。 */
public final class SettingsDialogCancelListener implements DialogInterface.OnCancelListener {
    public final UpdateManager owner;
    public SettingsDialogCancelListener(UpdateManager owner) { this.owner = owner; }

    @Override
    public final void onCancel(DialogInterface dialog) {
        owner.updateVersion = null;
        owner.lastMessage = "";
    }
}
