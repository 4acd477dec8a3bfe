/*
 * Handles the save button of the feedback dialog. It turns the checked radio button into a status
 * string and reads the reply text, then starts ServerCallTask on a new thread with the message id.
 * The activity's loading flag is shared with FeedbackResultUiTask, which clears it after a failed
 * save.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.AdminFeedbackActivity;

import graphics.DrawableFactory;

public final class FeedbackSaveClickListener implements DialogInterface.OnClickListener {
    public final AdminFeedbackActivity activity;
    public final RadioGroup group;
    public final EditText input;
    public final Models.MessageItem item;

    public FeedbackSaveClickListener(AdminFeedbackActivity activity, RadioGroup group, EditText input, Models.MessageItem item) {
        this.activity = activity;
        this.group = group;
        this.input = input;
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any other button, or no selection at all (-1), maps to "待处理". This mirrors how
        // AdminFeedbackItemClickListener presets the buttons.
        String status = group.getCheckedRadioButtonId() == R.id.rbDone
                ? "已处理"
                : group.getCheckedRadioButtonId() == R.id.rbProcessing
                ? "处理中" : "待处理";
        String reply = DrawableFactory.textOf(input);
        AdminFeedbackActivity self = activity;
        long messageId = item.id;
        // The flag is set before the thread starts, so a tap while a save is running is silently
        // dropped.
        if (!self.loading) {
            self.loading = true;
            new Thread(new ServerCallTask(self, messageId, status, reply)).start();
        }
    }
}
