package com.zalreto.zalreto.net;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 服务器返回的数据模型。 */
public final class Models {
    /**
     * Private so the class serves only as a namespace for the nested model types and the shared
     * helpers.
     */
    private Models() {
    }

    /** 笔记 */
    public static final class NoteItem {
        public long id;
        public String title = "";
        public String content = "";
        public String createdAt = "";
        public String updatedAt = "";

        /**
         * A null object yields an empty note with id 0. The created and updated times accept
         * either the snake_case or the camelCase key, and the snake_case one wins whenever it is
         * present and not JSON null.
         */
        public static NoteItem fromJson(JSONObject o) {
            NoteItem n = new NoteItem();
            if (o == null) return n;
            n.id = o.optLong("id", 0);
            n.title = optString(o, "title");
            n.content = optString(o, "content");
            n.createdAt = optString(o, "created_at", "createdAt");
            n.updatedAt = optString(o, "updated_at", "updatedAt");
            return n;
        }
    }

    /** 待办 */
    public static final class TodoItem {
        public long id;
        public String text = "";
        public boolean done;
        public String createdAt = "";
        public String remindAt = "";
        public String repeat = "";
        public String updatedAt = "";
        public String progress = "";
        public String completedAt = "";

        /**
         * remind_at, repeat and progress are read under their snake_case names only, unlike the
         * three timestamp fields, which also accept camelCase. done defaults to false when absent.
         */
        public static TodoItem fromJson(JSONObject o) {
            TodoItem t = new TodoItem();
            if (o == null) return t;
            t.id = o.optLong("id", 0);
            t.text = optString(o, "text");
            t.done = o.optBoolean("done", false);
            t.createdAt = optString(o, "created_at", "createdAt");
            t.remindAt = optString(o, "remind_at");
            t.repeat = optString(o, "repeat");
            t.updatedAt = optString(o, "updated_at", "updatedAt");
            t.progress = optString(o, "progress");
            t.completedAt = optString(o, "completed_at", "completedAt");
            return t;
        }
    }

    /** 待办提醒历史 */
    public static final class TodoNoticeItem {
        public long id;
        public long todoId;
        public String text = "";
        public String remindAt = "";
        public String triggeredAt = "";
        public boolean read;

        public static TodoNoticeItem fromJson(JSONObject o) {
            TodoNoticeItem t = new TodoNoticeItem();
            if (o == null) return t;
            t.id = o.optLong("id", 0);
            t.todoId = o.optLong("todo_id", 0);
            t.text = optString(o, "text");
            t.remindAt = optString(o, "remind_at");
            t.triggeredAt = optString(o, "triggered_at");
            // read_flag arrives as an integer: any nonzero value such as 1 sets read, while 0 or a
            // missing key leaves it false.
            t.read = o.optInt("read_flag", 0) != 0;
            return t;
        }
    }

    /** 回收站 */
    public static final class RecycleItem {
        public String kind = "";
        public long id;
        public String title = "";
        public String content = "";
        public boolean done;
        public String createdAt = "";
        public String updatedAt = "";
        public String deletedAt = "";

        /**
         * kind is stored as the raw string without checking it. Every other field is read whatever
         * the kind, and keys absent from the object keep their "" or false defaults.
         */
        public static RecycleItem fromJson(JSONObject o) {
            RecycleItem r = new RecycleItem();
            if (o == null) return r;
            r.kind = optString(o, "kind");
            r.id = o.optLong("id", 0);
            r.title = optString(o, "title");
            r.content = optString(o, "content");
            r.done = o.optBoolean("done", false);
            r.createdAt = optString(o, "created_at", "createdAt");
            r.updatedAt = optString(o, "updated_at", "updatedAt");
            r.deletedAt = optString(o, "deleted_at", "deletedAt");
            return r;
        }
    }

    /** 消息中心 */
    public static final class NoticeItem {
        public int source;
        public long id;
        public long publisherId;
        public long targetUserId;
        public long todoId;
        public long localRefId;
        public String title = "";
        public String content = "";
        public String remindAt = "";
        public String createdAt = "";
        public boolean isRead;

        public static NoticeItem fromJson(JSONObject o) {
            NoticeItem n = new NoticeItem();
            if (o == null) return n;
            n.id = o.optLong("id", 0);
            n.publisherId = o.optLong("publisher_id", 0);
            // The explicit isNull check maps both an absent key and an explicit JSON null to 0
            // before the numeric read.
            n.targetUserId = o.isNull("target_user_id") ? 0 : o.optLong("target_user_id", 0);
            n.title = optString(o, "title");
            n.content = optString(o, "content");
            n.createdAt = optString(o, "created_at", "createdAt");
            // A missing is_read counts as unread.
            n.isRead = o.optBoolean("is_read", false);
            return n;
        }
    }

    /** 账户中心 */
    public static final class AccountItem {
        public long id;
        public String username = "";
        public String nickname = "";
        public String email = "";
        public String phone = "";
        public String createdAt = "";

        public static AccountItem fromJson(JSONObject o) {
            AccountItem a = new AccountItem();
            if (o == null) return a;
            a.id = o.optLong("id", 0);
            a.username = optString(o, "username");
            a.nickname = optString(o, "nickname");
            a.email = optString(o, "email");
            a.phone = optString(o, "phone");
            a.createdAt = optString(o, "created_at", "createdAt");
            return a;
        }
    }

    /** 用户反馈 */
    public static final class MessageItem {
        public long id;
        public String username = "";
        public String contactName = "";
        public String contact = "";
        public String content = "";
        public String status = "";
        public String reply = "";
        public String createdAt = "";

        public static MessageItem fromJson(JSONObject o) {
            MessageItem m = new MessageItem();
            if (o == null) return m;
            m.id = o.optLong("id", 0);
            m.username = optString(o, "username");
            // Falls back to contactName only when contact_name is absent or JSON null.
            m.contactName = optString(o, "contact_name", "contactName");
            m.contact = optString(o, "contact");
            m.content = optString(o, "content");
            m.status = optString(o, "status");
            m.reply = optString(o, "reply");
            m.createdAt = optString(o, "created_at", "createdAt");
            return m;
        }
    }

    /** 用户资料 */
    public static final class UserProfile {
        public String username = "";
        public String nickname = "";
        public String email = "";
        public String phone = "";
        public String avatar = "";
        public long wordCount = 0L;
        public String registeredAt = "";

        /**
         * word_count is read as a long defaulting to 0; registered_at falls back to registeredAt.
         */
        public static UserProfile fromJson(JSONObject o) {
            UserProfile u = new UserProfile();
            if (o == null) return u;
            u.username = optString(o, "username");
            u.nickname = optString(o, "nickname");
            u.email = optString(o, "email");
            u.phone = optString(o, "phone");
            u.avatar = optString(o, "avatar");
            u.wordCount = o.optLong("word_count", 0L);
            u.registeredAt = optString(o, "registered_at", "registeredAt");
            return u;
        }
    }

    /** 用户总同步数据 */
    public static final class SyncData {
        /**
         * Initialised to an empty profile and empty lists, so callers never see null even when the
         * object or any of its sections is absent; fromJson replaces user with a parsed profile
         * that is itself never null.
         */
        public UserProfile user = new UserProfile();
        public List<NoteItem> notes = new ArrayList<>();
        public List<TodoItem> todos = new ArrayList<>();

        public static SyncData fromJson(JSONObject o) {
            SyncData s = new SyncData();
            if (o == null) return s;

            s.user = UserProfile.fromJson(o.optJSONObject("user"));

            // Slots that are not JSON objects are skipped, so the list can be shorter than the
            // array: [{...}, 5, null] yields one note.
            JSONArray notes = o.optJSONArray("notes");
            if (notes != null) {
                for (int i = 0; i < notes.length(); i++) {
                    JSONObject item = notes.optJSONObject(i);
                    if (item != null) s.notes.add(NoteItem.fromJson(item));
                }
            }

            JSONArray todos = o.optJSONArray("todos");
            if (todos != null) {
                for (int i = 0; i < todos.length(); i++) {
                    JSONObject item = todos.optJSONObject(i);
                    if (item != null) s.todos.add(TodoItem.fromJson(item));
                }
            }
            return s;
        }
    }

    /** 版本更新信息 */
    public static final class VersionInfo {
        public String latestVersion = "";
        public String updateUrl = "";
        public String updateSha256 = "";

        public static VersionInfo fromJson(JSONObject o) {
            VersionInfo v = new VersionInfo();
            if (o == null) return v;
            // Version and download address fall back to their camelCase names; the hash uses the
            // three-key helper.
            v.latestVersion = optString(o, "latest_version", "latestVersion");
            v.updateUrl = optString(o, "update_url", "updateUrl");
            // Three keys are tried in order, and an empty string from the first two counts as
            // missing, so a blank "sha256" falls through to "update_sha256", then "updateSha256".
            v.updateSha256 = optString(o, "sha256", "update_sha256", "updateSha256");
            return v;
        }
    }

    /** null-safe 取 string，值为 null 时返回空串。 */
    private static String optString(JSONObject o, String key) {
        // isNull is true for both an absent key and a JSON null, so a JSON null becomes "" instead
        // of being turned into text by optString.
        return o.isNull(key) ? "" : o.optString(key, "");
    }

    /**
     * Falls back to legacy only when primary is absent or JSON null. An empty-string primary is
     * returned as "" without consulting legacy: {"created_at":"","createdAt":"x"} gives "".
     */
    private static String optString(JSONObject o, String primary, String legacy) {
        if (o.isNull(primary)) return o.isNull(legacy) ? "" : o.optString(legacy, "");
        return o.optString(primary, "");
    }

    /**
     * Unlike the two-key form, each step here tests for an empty result. For example,
     * {"sha256":"","update_sha256":"ab"} gives "ab", and if all three keys are empty or missing
     * the result is "".
     */
    private static String optString(JSONObject o, String primary, String legacy, String secondLegacy) {
        String v = optString(o, primary);
        if (v.isEmpty()) v = optString(o, legacy);
        return v.isEmpty() ? optString(o, secondLegacy) : v;
    }
}
