package com.zalreto.zalreto.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;

import java.util.ArrayList;
import java.util.List;

/**
 * 待办小部件数据 Factory：从 {@link TodoWidgetStore} 读取缓存，渲染列表项
 */
public class TodoWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context mContext;
    /**
     * Snapshot of the cache, replaced wholesale on each onDataSetChanged; it stays empty until the
     * first call.
     */
    private final List<Models.TodoItem> mTodos = new ArrayList<>();

    // 列表项文字颜色与已完成项的删除线样式
    private static final int COLOR_GRAY = 0xFF94A6BE;
    private static final int COLOR_BLACK = 0xFF203A5C;
    /**
     * Red marks reminder labels starting with "超时", which remindLabel produces for times already
     * past; green is used for any other label.
     */
    private static final int COLOR_RED = 0xFFE53935;
    private static final int COLOR_GREEN = 0xFF43A047;
    private static final int STRIKE_THRU_FLAGS = Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG;

    public TodoWidgetFactory(Context context, Intent intent) {
        mContext = context;
    }

    @Override
    public void onCreate() {
        // no-op
    }

    @Override
    public void onDataSetChanged() {
        // 刷新数据：直接全量重读
        mTodos.clear();
        mTodos.addAll(TodoWidgetStore.loadTodos(mContext));
    }

    @Override
    public void onDestroy() {
        mTodos.clear();
    }

    @Override
    public int getCount() {
        return mTodos.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        try {
            Models.TodoItem item = mTodos.get(position);
            RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_todo_item);

            String text = TextUtils.isEmpty(item.text) ? "（空待办）" : item.text;
            rv.setTextViewText(R.id.tvWidgetItemTitle, text);

            if (item.done) {
                // Done rows get their fixed label here rather than through remindLabel, so no date
                // parsing happens for them.
                rv.setTextViewText(R.id.tvWidgetItemRemind, "完成");
                rv.setTextColor(R.id.tvWidgetItemRemind, COLOR_GRAY);
                rv.setTextColor(R.id.tvWidgetItemTitle, COLOR_GRAY);
                // Title is gray and struck through; the other branch keeps only anti-aliasing so
                // a row that was reopened loses the line.
                rv.setInt(R.id.tvWidgetItemTitle, "setPaintFlags", STRIKE_THRU_FLAGS);
                rv.setViewVisibility(R.id.tvWidgetItemRemind, View.VISIBLE);
            } else {
                rv.setTextColor(R.id.tvWidgetItemTitle, COLOR_BLACK);
                rv.setInt(R.id.tvWidgetItemTitle, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);

                String remindLabel = TodoWidgetStore.remindLabel(item);
                if (TextUtils.isEmpty(remindLabel)) {
                    // GONE when the item has no reminder time or the time could not be parsed,
                    // since remindLabel returns an empty string in both cases.
                    rv.setViewVisibility(R.id.tvWidgetItemRemind, View.GONE);
                } else {
                    // Expiry is read back from the label's prefix, so this check must track the
                    // wording remindLabel uses: for example "超时2小时" shows red and "倒计3日" shows
                    // green.
                    boolean expired = remindLabel.startsWith("超时");
                    rv.setTextViewText(R.id.tvWidgetItemRemind, remindLabel);
                    rv.setTextColor(R.id.tvWidgetItemRemind, expired ? COLOR_RED : COLOR_GREEN);
                    rv.setViewVisibility(R.id.tvWidgetItemRemind, View.VISIBLE);
                }
            }

            // PendingIntent 模板：点击任一条目请求跳转到待办页
            // targetPage=1：首页的待办页
            Intent fillInIntent = new Intent();
            // Same key and page value the provider uses for its header click.
            fillInIntent.putExtra("target_page", 1);
            rv.setOnClickFillInIntent(R.id.widgetTodoItemRoot, fillInIntent);

            return rv;
        } catch (Throwable t) {
            // 任何异常都不能让单条渲染失败导致整个小部件空白 — 返回一个降级视图
            RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_todo_item);
            rv.setTextViewText(R.id.tvWidgetItemTitle, "（渲染失败）");
            return rv;
        }
    }

    @Override
    public RemoteViews getLoadingView() {
        return null; // 使用默认 loading 视图
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return mTodos.get(position).id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
