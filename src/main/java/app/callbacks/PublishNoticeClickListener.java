/*
 * Click handler for the publish page. Action 0 closes the page. Action 1 opens a single-choice
 * picker of send targets built from activity.accounts. Any other value validates the title and
 * content and starts a ServerCallTask thread. The picker keeps labels and values as parallel
 * lists, with index 0 meaning everyone and holding a null value; AccountPickClickListener receives
 * both lists to map the chosen index back. The publishing flag rejects a second publish while one
 * is in flight; it is set here and cleared elsewhere.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.PublishNoticeActivity;

import java.util.ArrayList;
import java.util.List;

import graphics.DrawableFactory;

/**
 * 发布中心各按钮的统一点击监听（返回箭头/发送目标选择/发布）
 * @see PublishNoticeActivity
 */
public final class PublishNoticeClickListener implements View.OnClickListener {
    public final int action;
    public final PublishNoticeActivity activity;

    public PublishNoticeClickListener(PublishNoticeActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0:
                activity.finish();
                return;
            case 1: {
                // 选择发送目标：全部 / 某个用户
                int selected = PublishNoticeActivity.defaultValue;
                PublishNoticeActivity activity = this.activity;
                List<String> labels = new ArrayList<>();
                List<Models.AccountItem> values = new ArrayList<>();
                labels.add(activity.getString(R.string.publish_notice_target_all));
                // The null at index 0 stands for all users; labels and values must stay the same
                // length so one index picks matching entries.
                values.add(null);
                List<Models.AccountItem> items = activity.accounts;
                for (Models.AccountItem item : items) {
                    // Nickname "Ann" with username "a01" gives "Ann（a01）"; an empty nickname gives
                    // just "a01".
                    String label = TextUtils.isEmpty(item.nickname)
                            ? item.username
                            : item.nickname + "（" + item.username + "）";
                    labels.add(label);
                    values.add(item);
                }
                // 找当前选中项
                int checked = 0;
                if (activity.selectedTarget != null) {
                    for (int i = 0; i < values.size(); i++) {
                        // Matches by id rather than by reference, so the selection is still found
                        // after the account list is reloaded; the null slot is skipped.
                        if (values.get(i) != null && values.get(i).id == activity.selectedTarget.id) {
                            checked = i;
                            break;
                        }
                    }
                }
                String[] arr = labels.toArray(new String[0]);
                List<Models.AccountItem> finalValues = values;
                List<String> finalLabels = labels;
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.publish_notice_target)
                        .setSingleChoiceItems(arr, checked, new AccountPickClickListener(activity, finalValues, finalLabels))
                        .setNegativeButton(R.string.account_manage_delete_cancel, null)
                        .show();
                return;
            }
            default: {
                // 发布
                PublishNoticeActivity activity = this.activity;
                // Taps are ignored while a publish is already running.
                if (activity.publishing) {
                    return;
                }
                String title = DrawableFactory.textOf(activity.titleInput);
                String content = DrawableFactory.textOf(activity.contentInput);
                if (title.isEmpty()) {
                    Toast.makeText(activity, R.string.publish_notice_title_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (content.isEmpty()) {
                    Toast.makeText(activity, R.string.publish_notice_content_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                // A target id of 0 is sent when no user is chosen, the same case the picker labels
                // as all.
                long targetId = activity.selectedTarget == null ? 0 : activity.selectedTarget.id;
                // The flag is set before the thread starts, so a quick second tap returns at the
                // check above.
                activity.publishing = true;
                new Thread(new ServerCallTask(activity, title, content, targetId)).start();
                return;
            }
        }
    }
}
