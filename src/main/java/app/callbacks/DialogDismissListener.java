/*
 * Click listener that only dismisses the dialog it holds, so any dialog can use it for a cancel
 * button.
 */
package app.callbacks;

import android.app.Dialog;
import android.view.View;

/**
 * 弹窗的「取消」：仅关闭弹窗
 */
public final class DialogDismissListener implements View.OnClickListener {
    public final Dialog dialog;

    public DialogDismissListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
