package app.callbacks;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import app.theme.ThemeColors;
import app.theme.ThemeManager;
import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.HomeActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class TodoAdapter extends BaseAdapter {
    public final HomeActivity activity;

    public TodoAdapter(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // Reads the activity's list on every call, so the count follows whatever the activity last
        // filtered; the adapter must be notified after that list changes.
        return this.activity.filteredTodos.size();
    }

    @Override
    public Object getItem(int pos) {
        return this.activity.filteredTodos.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return ((Models.TodoItem) this.activity.filteredTodos.get(pos)).id;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        try {
            if (convertView == null) {
                // Recycled rows are reused when available, so every property below is set on both
                // the done and not-done branches to keep no state from the previous item.
                convertView = activity.getLayoutInflater().inflate(R.layout.item_todo, parent, false);
            }
            ThemeColors theme = ThemeManager.currentTheme();
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);
            gd.setColor(-1); // white background
            gd.setStroke(activity.dp(1), theme.strokeColor);
            gd.setCornerRadius(activity.dp(22));
            convertView.setBackground(gd);

            Models.TodoItem item = (Models.TodoItem) activity.filteredTodos.get(pos);
            CheckBox cb = (CheckBox) convertView.findViewById(R.id.cbDone);
            TextView tvText = (TextView) convertView.findViewById(R.id.tvText);
            TextView tvRemind = (TextView) convertView.findViewById(R.id.tvRemind);
            cb.setButtonTintList(ColorStateList.valueOf(ThemeManager.currentTheme().accentColor));
            cb.setChecked(item.done);
            tvText.setText(item.text != null ? item.text : "");
            if (item.done) {
                // Done items get the strike-through flag, and undone items clear it. A recycled
                // row may still carry the flag from its previous item.
                tvText.setPaintFlags(tvText.getPaintFlags() | Paint.STRIKE_THRU_FLAG);
                tvText.setTextColor(-7035202);
            } else {
                tvText.setPaintFlags(tvText.getPaintFlags() & ~Paint.STRIKE_THRU_FLAG);
                tvText.setTextColor(-14665124);
            }
            bindRemindText(item, tvRemind);
            cb.setOnClickListener(new TodoCheckListener(this, item));
            tvText.setOnClickListener(new TodoDetailClickListener(this, item));
            tvText.setOnLongClickListener(new TodoLongClickListener(this, item));
            convertView.setOnLongClickListener(new TodoRowLongClickListener(this, item));
            return convertView;
        } catch (Exception e) {
            Log.e("HomeActivity", "todo item render error", e);
            TextView errorView = new TextView(activity);
            errorView.setText("（渲染失败）");
            return errorView;
        }
    }

    public static void bindRemindText(Models.TodoItem todo, TextView tv) {
        if (todo.done) {
            tv.setText("完成");
            tv.setTextColor(-7035202);
            tv.setVisibility(View.VISIBLE);
            return;
        }
        if (TextUtils.isEmpty(todo.remindAt)) {
            tv.setVisibility(View.GONE);
            return;
        }
        try {
            // remindAt must match yyyy-MM-dd HH:mm:ss; a parse failure lands in the catch and
            // hides the line.
            long deltaMs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(todo.remindAt).getTime() - System.currentTimeMillis();
            boolean overdue = deltaMs < 0;
            deltaMs = Math.abs(deltaMs);
            long hours = deltaMs / DateUtils.HOUR_IN_MILLIS;
            String text;
            if (hours < 24) {
                text = (overdue ? "超时" : "倒计") + hours + "小时";
            } else {
                long days = hours / 24;
                text = (overdue ? "超时" : "倒计") + days + "天";
            }
            if (!TextUtils.isEmpty(todo.repeat)) {
                text = text + " \u00b7 " + todo.repeat;
            }
            tv.setText(text);
            tv.setTextColor(overdue ? -1754827 : -12345273);
            tv.setVisibility(View.VISIBLE);
        }
        catch (Exception e) {
            tv.setVisibility(View.GONE);
        }
    }
}
