/*
 * Opens a handling dialog when an admin taps a feedback row. The row's message comes straight from
 * the activity adapter's list, and the dialog's status buttons and reply box are preset from that
 * message. Saving is handed to FeedbackSaveClickListener, which receives the same radio group,
 * reply field and message. The cancel button only closes the dialog and makes no call.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.AdminFeedbackActivity;

/** 点击留言条目：弹出处理对话框（状态 + 回复） */
public final class AdminFeedbackItemClickListener implements AdapterView.OnItemClickListener {
    public final AdminFeedbackActivity activity;

    public AdminFeedbackItemClickListener(AdminFeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AdminFeedbackActivity host = activity;
        // The position indexes the adapter's raw messages list, so that list must be the one the
        // AdapterView is showing. A null entry means the tap opens no dialog.
        Models.MessageItem msg = (Models.MessageItem) host.feedbackAdapter.messages.get(position);
        if (msg == null) return;

        View dialogView = host.getLayoutInflater().inflate(R.layout.dialog_admin_feedback, null);
        RadioGroup rgStatus = (RadioGroup) dialogView.findViewById(R.id.rgStatus);
        EditText etReply = (EditText) dialogView.findViewById(R.id.etReply);

        // Any status other than the two known strings, including null, preselects the pending
        // button. equals is called on the literal, so a null status cannot throw.
        if ("已处理".equals(msg.status)) {
            rgStatus.check(R.id.rbDone);
        } else if ("处理中".equals(msg.status)) {
            rgStatus.check(R.id.rbProcessing);
        } else {
            rgStatus.check(R.id.rbPending);
        }
        etReply.setText(msg.reply != null ? msg.reply : "");
        // Moves the cursor to the end of any existing reply, so typing continues it instead of
        // inserting at the start.
        etReply.setSelection(etReply.getText().length());

        new AlertDialog.Builder(host)
                .setTitle(host.getString(R.string.admin_feedback_action_title) + "：" + msg.username)
                .setView(dialogView)
                .setPositiveButton(R.string.admin_feedback_save,
                        new FeedbackSaveClickListener(host, rgStatus, etReply, msg))
                .setNegativeButton(R.string.account_manage_delete_cancel, null)
                .show();
    }
}
