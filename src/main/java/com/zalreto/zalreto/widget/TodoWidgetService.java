package com.zalreto.zalreto.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * 待办小部件的 RemoteViewsService，返回自定义的列表适配器
 */
public class TodoWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Application context keeps the factory from holding on to the service.
        return new TodoWidgetFactory(getApplicationContext(), intent);
    }
}
