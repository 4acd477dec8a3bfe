package com.zalreto.zalreto.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalreto.zalreto.net.Models;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 待办小部件本地存储：将待办列表以 JSON 缓存到 SharedPreferences，
 * 供 RemoteViewsFactory 直接读取。
 */
public final class TodoWidgetStore {

    private static final String PREFS_NAME = "todo_widget";
    private static final String KEY_TODOS_JSON = "todos_json";

    private TodoWidgetStore() {}

    /** 写入并替换待办缓存 */
    public static void saveTodos(Context context, List<Models.TodoItem> todos) {
        // A null list is stored as an empty array, which loadTodos reads back as no items.
        JSONArray arr = new JSONArray();
        if (todos != null) {
            for (Models.TodoItem todo : todos) {
                try {
                    JSONObject todoJson = new JSONObject();
                    todoJson.put("id", todo.id);
                    // Null text and reminder times are written as empty strings, so loadTodos
                    // never yields null for them.
                    todoJson.put("text", todo.text == null ? "" : todo.text);
                    todoJson.put("done", todo.done);
                    todoJson.put("remind_at", todo.remindAt == null ? "" : todo.remindAt);
                    arr.put(todoJson);
                } catch (Exception ignored) {
                }
            }
        }
        prefs(context).edit().putString(KEY_TODOS_JSON, arr.toString()).apply();
    }

    /** 读取并解析缓存的待办列表 */
    public static List<Models.TodoItem> loadTodos(Context context) {
        List<Models.TodoItem> todos = new ArrayList<>();
        String json = prefs(context).getString(KEY_TODOS_JSON, "");
        if (TextUtils.isEmpty(json)) return todos;
        try {
            // If the stored string is not a JSON array the constructor throws, the catch swallows
            // it and an empty list is returned; entries that are not objects are skipped below.
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject todoJson = arr.optJSONObject(i);
                if (todoJson == null) continue;
                Models.TodoItem todo = new Models.TodoItem();
                todo.id = todoJson.optLong("id", 0);
                todo.text = todoJson.optString("text", "");
                todo.done = todoJson.optBoolean("done", false);
                todo.remindAt = todoJson.optString("remind_at", "");
                todos.add(todo);
            }
        } catch (Exception ignored) {
        }

        // 排序：未完成优先，已完成后置；保持同组内原始顺序
        Collections.sort(todos, new Comparator<Models.TodoItem>() {
            @Override
            public int compare(Models.TodoItem a, Models.TodoItem b) {
                if (a.done != b.done) return a.done ? 1 : -1;
                return 0;
            }
        });
        return todos;
    }

    /** 统计未完成数（小部件徽标用） */
    public static int pendingCount(Context context) {
        int count = 0;
        for (Models.TodoItem todo : loadTodos(context)) {
            if (!todo.done) count++;
        }
        return count;
    }

    /** 返回是否已超时 + 距离提醒时间的描述，用于小部件右侧标签 */
    public static String remindLabel(Models.TodoItem todo) {
        if (todo == null || todo.done) return "完成";
        if (TextUtils.isEmpty(todo.remindAt)) return "";
        try {
            // A new formatter per call means no SimpleDateFormat is shared between threads; the
            // time is read in the device's default time zone.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            long target = fmt.parse(todo.remindAt).getTime();
            long now = System.currentTimeMillis();
            long diff = target - now;
            boolean expired = diff < 0;
            // Whole minutes either side of now, truncated: 90 minutes ahead gives 1 hour
            // ("倒计1小时"), while 30 minutes gives 0 hours.
            long minutes = Math.abs(diff) / 60000L;
            if (minutes < 60 * 24) {
                long hours = minutes / 60;
                return expired ? "超时" + hours + "小时" : "倒计" + hours + "小时";
            }
            // From one day on the label counts whole days: 30 hours overdue is 1800 minutes, so 1
            // day, returned as "超时1日".
            long days = minutes / (60 * 24);
            return expired ? "超时" + days + "日" : "倒计" + days + "日";
        } catch (Exception e) {
            // An unparseable time gives an empty label, which the factory treats like no reminder
            // and hides.
            return "";
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
