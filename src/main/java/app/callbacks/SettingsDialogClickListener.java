/*
 * One listener class serves several dialogs, and kind decides how target is cast. Kinds 0 and 1
 * expect an UpdateManager, and every other kind expects a GeneralSettingsActivity. A mismatched
 * kind and target throws ClassCastException at click time.
 */
package app.callbacks;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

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
            case 0:
                UpdateManager updater = (UpdateManager) target;
                updater.updateVersion = null;
                updater.lastMessage = "";
                return;
            case 1:
            {
                UpdateManager manager = (UpdateManager) target;
                try {
                    // The package URI opens the system page for this app only. This settings
                    // action exists from Android API 26, and any exception from starting it lands
                    // in the catch below.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + manager.activity.getPackageName()));
                    manager.activity.startActivity(intent);
                } catch (Exception ex) {
                    // On failure the pending update is reset exactly as in kind 0, and a long
                    // toast tells the user where to grant the permission.
                    manager.updateVersion = null;
                    manager.lastMessage = "";
                    Toast.makeText(manager.activity,
                            "无法打开设置页，请在系统设置中开启“安装未知应用”权限",
                            Toast.LENGTH_LONG).show();
                }
                return;
            }
            default:
                GeneralSettingsActivity activity = (GeneralSettingsActivity) target;
                // The saving flag blocks a second run while one is in progress, and it is set
                // before the thread starts. The background work receives the application context
                // instead of the activity.
                if (!activity.saving) {
                    activity.saving = true;
                    Context appCtx = activity.getApplicationContext();
                    new Thread(new ResultDispatchTask(11, activity, appCtx)).start();
                }
        }
    }
}
