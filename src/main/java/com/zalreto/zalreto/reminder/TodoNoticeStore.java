package com.zalreto.zalreto.reminder;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.util.Session;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TodoNoticeStore {
    private static final String PREFS_TODO_NOTICE = "todo_notice_store";
    private static final String KEY_ITEMS = "items";
    /** Held by one sync at a time, so a concurrent call sees the server id the other recorded. */
    private static final Object SYNC_LOCK = new Object();

    private TodoNoticeStore() {}

    public static final class Entry {
        public long id;
        /**
         * Stays 0 until the server accepts the entry; getUnsynced and the per-reminder operations
         * treat any value <= 0 as not yet registered.
         */
        public long serverId;
        public long todoId;
        public String text = "";
        public String remindAt = "";
        /**
         * Epoch milliseconds at which add() recorded the entry; getAll sorts by it, newest first.
         */
        public long triggeredAt;
        public boolean read;

        Entry() {}
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_TODO_NOTICE, Context.MODE_PRIVATE);
    }

    /**
     * A missing, empty or unparseable stored string yields an empty array. A corrupted value is
     * therefore treated as no history and is overwritten by the next save.
     */
    private static synchronized JSONArray items(Context ctx) {
        String raw = prefs(ctx).getString(KEY_ITEMS, "");
        if (TextUtils.isEmpty(raw)) return new JSONArray();
        try {
            return new JSONArray(raw);
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    private static synchronized void save(Context ctx, JSONArray arr) {
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a following items() call in this process already sees the new array.
        prefs(ctx).edit().putString(KEY_ITEMS, arr.toString()).apply();
    }

    /**
     * 记录一次提醒触发；同一待办、同一提醒时间已有记录时返回已有记录的 id。
     */
    public static synchronized long add(Context ctx, long todoId, String text, String remindAt) {
        // Any failure is logged and returns 0 instead of throwing.
        try {
            JSONArray arr = items(ctx);
            String safeRemindAt = remindAt == null ? "" : remindAt;
            // A repeat fire of the same reminder returns the earlier id and leaves that record's
            // read flag and time untouched; a null remindAt matches a stored "".
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                if (o.optLong("todoId", 0) == todoId
                        && TextUtils.equals(o.optString("remindAt", ""), safeRemindAt)) {
                    return o.optLong("id", 0);
                }
            }

            long maxId = 0;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) maxId = Math.max(maxId, o.optLong("id", 0));
            }

            JSONObject o = new JSONObject();
            // Taking the larger of the clock and maxId + 1 keeps ids unique and increasing even
            // when two adds land in the same millisecond: with maxId = T and the clock at T, the
            // second add gets T + 1.
            long id = Math.max(System.currentTimeMillis(), maxId + 1);
            o.put("id", id);
            o.put("serverId", 0L);
            o.put("todoId", todoId);
            o.put("text", text == null ? "" : text);
            o.put("remindAt", safeRemindAt);
            o.put("triggeredAt", System.currentTimeMillis());
            o.put("read", false);
            arr.put(o);
            save(ctx, arr);
            return id;
        } catch (Throwable t) {
            Log.e("TodoNoticeStore", "add error", t);
            return 0L;
        }
    }

    /**
     * Builds fresh Entry objects from the stored array, skipping non-object slots. Changing the
     * returned objects does not touch storage.
     */
    public static synchronized List<Entry> getAll(Context ctx) {
        List<Entry> list = new ArrayList<>();
        JSONArray arr = items(ctx);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            Entry entry = new Entry();
            entry.id = o.optLong("id", 0);
            entry.serverId = o.optLong("serverId", 0);
            entry.todoId = o.optLong("todoId", 0);
            entry.text = o.optString("text", "");
            entry.remindAt = o.optString("remindAt", "");
            entry.triggeredAt = o.optLong("triggeredAt", 0);
            entry.read = o.optBoolean("read", false);
            list.add(entry);
        }
        list.sort((a, b) -> Long.compare(b.triggeredAt, a.triggeredAt));
        return list;
    }

    /** 本地尚未登记到服务器的通知。 */
    public static synchronized List<Entry> getUnsynced(Context ctx) {
        List<Entry> out = new ArrayList<>();
        for (Entry entry : getAll(ctx)) {
            // Uses <= 0 so that the default 0, or any negative value, counts as unsynced.
            if (entry.serverId <= 0) out.add(entry);
        }
        return out;
    }

    /**
     * Searches the newest-first list, so if more than one entry matches, the most recently
     * triggered one is returned; returns null when nothing matches.
     */
    public static synchronized Entry findByTodoRemind(Context ctx, long todoId, String remindAt) {
        String safeRemindAt = remindAt == null ? "" : remindAt;
        for (Entry entry : getAll(ctx)) {
            if (entry.todoId == todoId && TextUtils.equals(entry.remindAt, safeRemindAt)) {
                return entry;
            }
        }
        return null;
    }

    public static synchronized void markServerId(Context ctx, long localId, long serverId) {
        try {
            JSONArray arr = items(ctx);
            boolean changed = false;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null || o.optLong("id", 0) != localId) continue;
                // Writes only when the value differs, so repeating a call with the same server id
                // skips the rewrite.
                if (o.optLong("serverId", 0) != serverId) {
                    o.put("serverId", serverId);
                    changed = true;
                }
            }
            if (changed) save(ctx, arr);
        } catch (Throwable t) {
            Log.e("TodoNoticeStore", "markServerId error", t);
        }
    }

    public static synchronized int unreadCount(Context ctx) {
        JSONArray arr = items(ctx);
        int count = 0;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            // Only entries without a server id are counted; registered ones are excluded whatever
            // their read flag.
            if (o.optLong("serverId", 0) > 0) continue;
            if (!o.optBoolean("read", false)) count++;
        }
        return count;
    }

    /**
     * Matches on the local id alone, so it also marks entries that already have a server id.
     */
    public static synchronized void markRead(Context ctx, long id) {
        try {
            JSONArray arr = items(ctx);
            boolean changed = false;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null || o.optLong("id", 0) != id) continue;
                if (!o.optBoolean("read", false)) {
                    o.put("read", true);
                    changed = true;
                }
            }
            if (changed) save(ctx, arr);
        } catch (Throwable t) {
            Log.e("TodoNoticeStore", "markRead error", t);
        }
    }

    public static synchronized void markReadByTodoRemind(
            Context ctx, long todoId, String remindAt) {
        String safeRemindAt = remindAt == null ? "" : remindAt;
        try {
            JSONArray arr = items(ctx);
            boolean changed = false;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                // Entries already registered on the server are left as they are.
                if (o.optLong("serverId", 0) > 0) continue;
                if (o.optLong("todoId", 0) != todoId) continue;
                if (!TextUtils.equals(o.optString("remindAt", ""), safeRemindAt)) continue;
                if (!o.optBoolean("read", false)) {
                    o.put("read", true);
                    changed = true;
                }
            }
            if (changed) save(ctx, arr);
        } catch (Throwable t) {
            Log.e("TodoNoticeStore", "markReadByTodoRemind error", t);
        }
    }

    /**
     * Unlike markReadByTodoRemind, this also marks entries that already have a server id.
     */
    public static synchronized void markAllRead(Context ctx) {
        try {
            JSONArray arr = items(ctx);
            boolean changed = false;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                if (!o.optBoolean("read", false)) {
                    o.put("read", true);
                    changed = true;
                }
            }
            if (changed) save(ctx, arr);
        } catch (Throwable t) {
            Log.e("TodoNoticeStore", "markAllRead error", t);
        }
    }

    /**
     * Rebuilds the array without entries whose local id matches, and saves only when the length
     * shrank, so an unknown id causes no write.
     */
    public static synchronized void remove(Context ctx, long id) {
        try {
            JSONArray arr = items(ctx);
            JSONArray next = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null && o.optLong("id", 0) == id) continue;
                next.put(o);
            }
            if (next.length() != arr.length()) {
                save(ctx, next);
            }
        } catch (Throwable t) {
            Log.e("TodoNoticeStore", "remove error", t);
        }
    }

    public static synchronized void removeByTodoRemind(Context ctx, long todoId, String remindAt) {
        String safeRemindAt = remindAt == null ? "" : remindAt;
        try {
            JSONArray arr = items(ctx);
            JSONArray next = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null
                        && o.optLong("serverId", 0) <= 0
                        && o.optLong("todoId", 0) == todoId
                        && TextUtils.equals(o.optString("remindAt", ""), safeRemindAt)) {
                    continue;
                }
                next.put(o);
            }
            if (next.length() != arr.length()) {
                save(ctx, next);
            }
        } catch (Throwable t) {
            Log.e("TodoNoticeStore", "removeByTodoRemind error", t);
        }
    }

    public static void syncEntryToServer(Context ctx, long localId) {
        // Returns at once for a non-positive id or when no session is logged in. Otherwise the
        // network call runs on a new thread so the caller is not blocked.
        if (localId <= 0 || !Session.isLoggedIn()) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // SYNC_LOCK is separate from the class monitor, so the other store methods
                    // stay usable while this thread waits on the network. The entry is re-read
                    // inside the lock and skipped if another sync already stored a server id.
                    synchronized (SYNC_LOCK) {
                        Entry entry = findById(ctx, localId);
                        if (entry == null || entry.serverId > 0) return;
                        long serverId = ZalretoClient.getInstance().todoNoticeAdd(
                                entry.todoId,
                                entry.text,
                                entry.remindAt,
                                formatTriggeredAt(entry.triggeredAt));
                        // A non-positive result or an exception leaves serverId at 0, so the entry
                        // still appears in getUnsynced for a later attempt.
                        if (serverId > 0) {
                            markServerId(ctx, localId, serverId);
                        }
                    }
                } catch (ZalretoException e) {
                    // Errors reported by the client are logged as warnings and anything else as
                    // errors; neither reaches the caller.
                    Log.w("TodoNoticeStore", "syncEntryToServer failed", e);
                } catch (Throwable t) {
                    Log.e("TodoNoticeStore", "syncEntryToServer error", t);
                }
            }
        }).start();
    }

    /**
     * Linear scan over a freshly parsed list; returns null when no entry has that local id.
     */
    private static synchronized Entry findById(Context ctx, long localId) {
        for (Entry entry : getAll(ctx)) {
            if (entry.id == localId) return entry;
        }
        return null;
    }

    /**
     * Creates a new SimpleDateFormat on each call because instances are not thread-safe. The text
     * uses the device's default time zone, and any formatting failure gives "".
     */
    public static String formatTriggeredAt(long millis) {
        try {
            return new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                    .format(new Date(millis));
        } catch (Exception e) {
            return "";
        }
    }

    /** 注册与重置密码共用的密码检查：可用时返回 null，否则返回提示语。 */
    public static String validatePassword(String password) {
        // Only null or empty input is rejected; any other string, even a single space, is
        // accepted.
        if (password == null || password.isEmpty()) return "请输入密码";
        return null;
    }
}
