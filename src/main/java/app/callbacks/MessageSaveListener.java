/*
 * Handles the message editor's buttons: actions 0 and 1 both close the screen, and any other value
 * checks and submits the message.
 */
package app.callbacks;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import graphics.DrawableFactory;
import com.zalreto.zalreto.R;
import com.zalreto.zalreto.ui.MessageEditActivity;

public final class MessageSaveListener implements View.OnClickListener { public final int action; public final MessageEditActivity activity; public MessageSaveListener(MessageEditActivity activity, int action) { this.action = action; this.activity = activity; } public void onClick(View v) { switch(action) {
    case 0: activity.finish(); break;
    case 1: activity.finish(); break;
    // The sending flag blocks a second submit while one is running. Name, contact and content are
    // checked in that order, and the first empty one shows its resource label plus a fixed suffix
    // and stops. When all three are filled, the flag is set, the button disabled and relabelled,
    // and an ApiCallTask in mode 2 runs on a new thread.
    default: if (!activity.sending) { String name = DrawableFactory.textOf(activity.nameInput); String contact = DrawableFactory.textOf(activity.contactInput); String content = DrawableFactory.textOf(activity.contentInput); if (TextUtils.isEmpty(name)) { Toast.makeText(activity, activity.getString(R.string.message_contact_name) + "不能为空", Toast.LENGTH_SHORT).show(); break; } if (TextUtils.isEmpty(contact)) { Toast.makeText(activity, activity.getString(R.string.message_contact) + "不能为空", Toast.LENGTH_SHORT).show(); break; } if (TextUtils.isEmpty(content)) { Toast.makeText(activity, activity.getString(R.string.message_content) + "不能为空", Toast.LENGTH_SHORT).show(); break; } activity.sending = true; activity.submitButton.setEnabled(false); activity.submitButton.setText("提交中…"); (new Thread(new ApiCallTask(activity, name, contact, content, 2))).start(); }
} } }
