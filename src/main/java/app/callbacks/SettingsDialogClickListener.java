/*
 * Confirms a general-settings dialog: target is the GeneralSettingsActivity, and the action runs on
 * a background thread. A target of another type throws ClassCastException at click time.
 */
package app.callbacks;

import android.content.Context;
import android.content.DialogInterface;

import com.zalreto.zalreto.ui.GeneralSettingsActivity;

/**
 * 在后台线程执行通用设置操作。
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
