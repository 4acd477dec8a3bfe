package app.callbacks;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.HomeActivity;

// 展开详情弹窗：创建、提醒、完成、进展、编辑
public final class TodoDetailClickListener implements View.OnClickListener {
    public final TodoAdapter adapter;
    public final Models.TodoItem todo;

    public TodoDetailClickListener(TodoAdapter adapter, Models.TodoItem todo) {
        this.adapter = adapter;
        this.todo = todo;
    }

    @Override
    public void onClick(View v) {
        HomeActivity activity = adapter.activity;
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(activity)
                .setTitle("待办详情")
                .setView(R.layout.dialog_todo_detail)
                .create();
        // The views from the layout given to setView exist only once the dialog is shown, so show
        // must run before the findViewById calls below or they return null.
        dialog.show();

        TextView tvEvent = (TextView) dialog.findViewById(R.id.tvDetailEvent);
        TextView tvCreated = (TextView) dialog.findViewById(R.id.tvDetailCreated);
        TextView tvRemind = (TextView) dialog.findViewById(R.id.tvDetailRemind);
        TextView tvCompleted = (TextView) dialog.findViewById(R.id.tvDetailCompleted);
        TextView tvProgress = (TextView) dialog.findViewById(R.id.tvDetailProgress);
        EditText etProgress = (EditText) dialog.findViewById(R.id.etDetailProgress);

        tvEvent.setText(todo.text != null ? todo.text : "");
        tvCreated.setText(TextUtils.isEmpty(todo.createdAt) ? "—" : todo.createdAt);
        // With remindAt "09:00" and repeat "每天" this gives "09:00（每天）". An empty remindAt shows
        // the not-set text and ignores repeat.
        String remindText = TextUtils.isEmpty(todo.remindAt) ? "未设置" :
                todo.remindAt + (TextUtils.isEmpty(todo.repeat) ? "" : "（" + todo.repeat + "）");
        tvRemind.setText(remindText);
        String completedText = TextUtils.isEmpty(todo.completedAt)
                ? (todo.done ? "已完成（时间未记录）" : "未完成")
                : todo.completedAt;
        tvCompleted.setText(completedText);
        tvProgress.setText(TextUtils.isEmpty(todo.progress) ? "暂无" : todo.progress);
        // The input starts empty on every open; the current progress is shown only in tvProgress.
        etProgress.setText("");
        etProgress.setHint("输入目前事情进展");

        dialog.findViewById(R.id.btnDetailSave).setOnClickListener(
                new DetailSaveListener(activity, dialog, etProgress, todo));
        dialog.findViewById(R.id.btnDetailClose).setOnClickListener(
                new DetailCloseListener(dialog));
        dialog.findViewById(R.id.btnDetailRemind).setOnClickListener(
                new DetailRemindListener(activity, todo, tvRemind));
    }
}
