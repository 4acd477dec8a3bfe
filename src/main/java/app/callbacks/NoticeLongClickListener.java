/*
 * Handles a long press on a notice row by asking for confirmation to delete it. The actual
 * deletion is left to NoticeDeleteClickListener when the positive button is chosen.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.view.View;

import app.theme.SessionManager;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.NoticesActivity;

/** 公告长按删除 */
public final class NoticeLongClickListener implements View.OnLongClickListener {
    public final NoticeListAdapter adapter;
    public final Models.NoticeItem notice;

    public NoticeLongClickListener(NoticeListAdapter adapter, Models.NoticeItem notice) {
        this.adapter = adapter;
        this.notice = notice;
    }

    @Override
    public final boolean onLongClick(View v) {
        // Non-admins may only delete notices whose source is 1 or 2. Any other press is consumed
        // without showing a dialog.
        if (!SessionManager.isAdmin() && notice.source != 1 && notice.source != 2) {
            return true;
        }
        NoticesActivity activity = adapter.activity;
        new AlertDialog.Builder(activity).setTitle(R.string.notice_list_title).setMessage(R.string.notice_delete_confirm)
                .setPositiveButton(R.string.home_delete, new NoticeDeleteClickListener(activity, notice))
                .setNegativeButton(R.string.account_manage_delete_cancel, null).show();
        // Returning true marks the long press as handled.
        return true;
    }
}
