package com.zalreto.zalreto.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.ui.HomeActivity;

/**
 * 待办小部件：使用 RemoteViewsService 渲染待办列表
 */
public class TodoWidgetProvider extends AppWidgetProvider {

    public static final String ACTION_TODO_DATA_CHANGED = "com.zalreto.zalreto.action.TODO_DATA_CHANGED";
    /** Intent extra key：首页要打开的页索引 */
    private static final String EXTRA_TARGET_PAGE = "target_page";
    private static final int PAGE_TODOS = 1;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            for (int appWidgetId : appWidgetIds) {
                // updateWidget catches its own errors, so one failing id does not stop the rest of
                // the loop.
                updateWidget(context, appWidgetManager, appWidgetId);
            }
        } catch (Throwable t) {
            Log.e("TodoWidgetProvider", "onUpdate error", t);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Calling the base class first keeps the standard widget callbacks such as onUpdate
            // dispatched; only the custom action is handled below.
            super.onReceive(context, intent);
            if (intent != null && ACTION_TODO_DATA_CHANGED.equals(intent.getAction())) {
                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                // Looks up every placed instance of this provider, since the broadcast carries no
                // widget ids.
                int[] ids = mgr.getAppWidgetIds(new ComponentName(context, TodoWidgetProvider.class));
                for (int id : ids) {
                    updateWidget(context, mgr, id);
                }
            }
        } catch (Throwable t) {
            Log.e("TodoWidgetProvider", "onReceive error", t);
        }
    }

    /** 在待办数据写回后调用，通知所有小部件实例刷新列表 */
    public static void notifyDataChanged(Context context) {
        Intent broadcast = new Intent(ACTION_TODO_DATA_CHANGED);
        // Restricting the broadcast to this package limits delivery to the app's own receivers.
        broadcast.setPackage(context.getPackageName());
        context.sendBroadcast(broadcast);
    }

    private static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        try {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_todo);

        // 顶部徽标：未完成待办数。数量为 0 时隐藏徽标
        int pending = TodoWidgetStore.pendingCount(context);
        // With pending = 3 the badge reads "3 项未完成". The count comes from a fresh parse of the
        // cache, separate from the factory's own reload.
        rv.setTextViewText(R.id.tvWidgetBadge, pending + " 项未完成");
        rv.setViewVisibility(R.id.tvWidgetBadge, pending > 0 ? android.view.View.VISIBLE : android.view.View.GONE);

        // 绑定 RemoteViewsService 提供列表数据
        Intent serviceIntent = new Intent(context, TodoWidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        rv.setRemoteAdapter(R.id.widgetTodoList, serviceIntent);
        // The empty view replaces the list whenever the factory reports zero rows.
        rv.setEmptyView(R.id.widgetTodoList, R.id.widgetTodoEmpty);

        // 顶栏 PendingIntent：跳转首页的待办页
        Intent homeIntent = new Intent(context, HomeActivity.class);
        homeIntent.putExtra(EXTRA_TARGET_PAGE, PAGE_TODOS);
        // These flags bring an existing HomeActivity to the top instead of stacking a new one.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // One PendingIntent serves the header, the empty view and the list template;
        // FLAG_UPDATE_CURRENT refreshes its extras on each update.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            20816,
            homeIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(R.id.widgetHeader, pendingIntent);
        rv.setOnClickPendingIntent(R.id.widgetTodoEmpty, pendingIntent);
        rv.setPendingIntentTemplate(R.id.widgetTodoList, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, rv);
        // The adapter intent is unchanged, so the host keeps its factory; ask it to reload the rows.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widgetTodoList);
        } catch (Throwable t) {
            Log.e("TodoWidgetProvider", "updateWidget error", t);
        }
    }
}
