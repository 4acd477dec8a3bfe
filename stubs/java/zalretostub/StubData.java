/*
 * A small working replacement for the Zalreto app's server, written from the client's calls only
 * (net/ZalretoClient.java and net/Models.java, as described in shared/protocol.md), for tests and
 * local runs. This file holds the server's data in memory and does the work of each of the 44
 * message types; StubServer.java holds the TLS transport, the framing and the start options.
 */
package zalretostub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-memory store and the handlers. One lock (this object) guards everything: handle is
 * synchronized, so each request sees and leaves a consistent state.
 */
final class StubData {
    /** Server error codes; always non-negative so the client never retries or keeps a bad session. */
    static final int BAD_REQUEST = 400;
    static final int UNAUTHORIZED = 401;
    static final int FORBIDDEN = 403;
    static final int NOT_FOUND = 404;
    static final int CONFLICT = 409;
    static final int SERVER_ERROR = 500;

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final long RESET_CODE_TTL_MS = 10 * 60 * 1000L;

    private static final Pattern USERNAME = Pattern.compile("^[A-Za-z0-9]{3,32}$");
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern PHONE = Pattern.compile("^[0-9+\\-\\s]{5,20}$");
    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList(
            "administrator", "admin", "root", "system", "guest", "test", "anonymous",
            "superuser", "mylan", "管理员", "server", "master", "user", "users", "null", "default"));
    private static final Set<String> REPEATS = new HashSet<>(Arrays.asList(
            "none", "daily", "weekly", "monthly", "yearly"));
    private static final Set<String> MESSAGE_STATUSES = new HashSet<>(Arrays.asList(
            "待处理", "处理中", "已处理"));

    /** A refusal: the message is shown to the user as-is, the code is sent as "code". */
    static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static final class User {
        long id;
        String username;
        String salt;
        String passwordHash;
        String email = "";
        String nickname = "";
        String phone = "";
        String avatar = "";
        String role = "user";
        int status;
        String registeredAt;
    }

    private static final class Note {
        long id;
        long userId;
        String title;
        String content;
        String createdAt;
        String updatedAt;
        String deletedAt; // null while live, set while in the recycle bin
    }

    private static final class Todo {
        long id;
        long userId;
        String text;
        boolean done;
        String remindAt = "";
        String repeat = "none";
        String progress = "";
        String createdAt;
        String updatedAt;
        String completedAt = "";
        String deletedAt;
    }

    private static final class Notice {
        long id;
        long publisherId;
        long targetUserId; // 0 = all users
        String title;
        String content;
        String createdAt;
        final Set<Long> readBy = new HashSet<>();
    }

    private static final class TodoNotice {
        long id;
        long userId;
        long todoId;
        String text;
        String remindAt;
        String triggeredAt;
        String createdAt;
        int readFlag;
    }

    private static final class Message {
        long id;
        long userId; // 0 = anonymous
        String username;
        String contactName;
        String contact;
        String content;
        String status = "待处理";
        String reply = "";
        String createdAt;
        String updatedAt;
    }

    private static final class ResetCode {
        String code;
        long userId;
        long expiresAt;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>(); // token -> user id
    private final Map<Long, Note> notes = new LinkedHashMap<>();
    private final Map<Long, Todo> todos = new LinkedHashMap<>();
    private final Map<Long, Notice> notices = new LinkedHashMap<>();
    private final Map<Long, TodoNotice> todoNotices = new LinkedHashMap<>();
    private final Map<Long, Message> messages = new LinkedHashMap<>();
    private final Map<String, ResetCode> resetCodes = new HashMap<>(); // lower-case email -> code
    private long nextUserId = 1;
    private long nextNoteId = 1;
    private long nextTodoId = 1;
    private long nextNoticeId = 1;
    private long nextTodoNoticeId = 1;
    private long nextMessageId = 1;

    private final String latestVersion;
    private final String updateUrl;
    private final String updateSha256;

    StubData(String latestVersion, String updateUrl, String updateSha256) {
        this.latestVersion = latestVersion;
        this.updateUrl = updateUrl != null ? updateUrl : "";
        this.updateSha256 = updateSha256 != null ? updateSha256 : "";
    }

    // ------------------------------------------------------------------ seeding and accessors

    /** Adds an admin account, or makes an existing account an admin with this password. */
    synchronized void addAdmin(String username, String password) {
        User u = findUser(username);
        if (u == null) {
            u = newUser(username, password);
        } else {
            setPassword(u, password);
        }
        u.role = "admin";
        u.status = 0;
    }

    /** The last reset code "mailed" (printed) for this email and still waiting, or null. */
    synchronized String lastResetCode(String email) {
        ResetCode rc = email == null ? null : resetCodes.get(email.trim().toLowerCase(Locale.ROOT));
        return rc != null ? rc.code : null;
    }

    // ------------------------------------------------------------------ dispatch

    synchronized JSONObject handle(String t, String token, JSONObject d) throws Fail, JSONException {
        switch (t) {
            // no token
            case "auth_register": return register(d);
            case "auth_login": return login(d);
            case "auth_reset_req": return resetRequest(d);
            case "auth_reset_confirm": return resetConfirm(d);
            case "version_check": return versionCheck(d);
            // own account
            case "profile_get": return obj("user", userJson(me(token)));
            case "profile_update": return profileUpdate(me(token), d);
            case "account_update_avatar": return updateAvatar(me(token), d);
            case "account_delete_self": return deleteSelf(me(token));
            // accounts
            case "account_list": return accountList(me(token));
            case "account_delete": return accountDelete(me(token), d);
            case "account_view_data": return accountViewData(me(token), d);
            case "admin_delete_user": return adminDeleteUser(admin(token), d);
            case "admin_reset_password": return adminResetPassword(admin(token), token, d);
            case "admin_set_role": return adminSetRole(admin(token), d);
            case "admin_set_status": return adminSetStatus(admin(token), d);
            // notes, todos, recycle bin
            case "sync_all": return syncData(me(token));
            case "note_list": return obj("notes", noteArray(me(token).id));
            case "note_create": return noteCreate(me(token), d);
            case "note_update": return noteUpdate(me(token), d);
            case "note_delete": return noteDelete(me(token), d);
            case "todo_list": return obj("todos", todoArray(me(token).id));
            case "todo_create": return todoCreate(me(token), d);
            case "todo_update": return todoUpdate(me(token), d);
            case "todo_delete": return todoDelete(me(token), d);
            case "recycle_list": return recycleList(me(token));
            case "recycle_restore": return recycleRestore(me(token), d);
            case "recycle_purge": return recyclePurge(me(token), d);
            // notices
            case "notice_list": return noticeList(me(token));
            case "notice_publish": return noticePublish(admin(token), d);
            case "notice_read": return noticeRead(me(token), d);
            case "notice_read_all": return noticeReadAll(me(token));
            case "notice_delete": return noticeDelete(admin(token), d);
            case "notice_unread_count": return noticeUnreadCount(me(token));
            // todo reminder notices
            case "todo_notice_add": return todoNoticeAdd(me(token), d);
            case "todo_notice_list": return todoNoticeList(me(token));
            case "todo_notice_read": return todoNoticeRead(me(token), d);
            case "todo_notice_read_all": return todoNoticeReadAll(me(token));
            case "todo_notice_delete": return todoNoticeDelete(me(token), d);
            case "todo_notice_unread_count": return todoNoticeUnreadCount(me(token));
            // feedback messages
            case "message_add": return messageAdd(token, d);
            case "message_my_list": return messageMyList(me(token));
            case "message_list": return messageList(admin(token));
            case "message_update_status": return messageUpdateStatus(admin(token), d);
            default:
                throw new Fail(BAD_REQUEST, "未知的请求类型：" + t);
        }
    }

    // ------------------------------------------------------------------ auth

    private JSONObject register(JSONObject d) throws Fail, JSONException {
        String username = str(d, "username").trim();
        String password = str(d, "password");
        String email = str(d, "email").trim();
        if (username.isEmpty()) throw new Fail(BAD_REQUEST, "请输入用户名");
        if (!USERNAME.matcher(username).matches()) throw new Fail(BAD_REQUEST, "用户名须为 3-32 位字母或数字");
        if (RESERVED.contains(username.toLowerCase(Locale.ROOT))) throw new Fail(BAD_REQUEST, "非法用户名");
        if (findUser(username) != null) throw new Fail(CONFLICT, "用户名已存在");
        checkPassword(password);
        if (!EMAIL.matcher(email).matches()) throw new Fail(BAD_REQUEST, "邮箱格式不正确");
        if (findByEmail(email) != null) throw new Fail(CONFLICT, "该邮箱已被注册");
        User u = newUser(username, password);
        u.email = email;
        return obj("token", issueToken(u), "user", userJson(u));
    }

    private JSONObject login(JSONObject d) throws Fail, JSONException {
        User u = findUser(str(d, "username").trim());
        if (u == null || !passwordMatches(u, str(d, "password"))) {
            throw new Fail(UNAUTHORIZED, "用户名或密码错误");
        }
        if (u.status == 1) throw new Fail(FORBIDDEN, "账号已被禁用");
        return obj("token", issueToken(u), "user", userJson(u));
    }

    private JSONObject resetRequest(JSONObject d) throws Fail, JSONException {
        String email = str(d, "email").trim();
        if (!EMAIL.matcher(email).matches()) throw new Fail(BAD_REQUEST, "邮箱格式不正确");
        User u = findByEmail(email);
        if (u == null) throw new Fail(NOT_FOUND, "该邮箱未注册");
        ResetCode rc = new ResetCode();
        rc.code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        rc.userId = u.id;
        rc.expiresAt = System.currentTimeMillis() + RESET_CODE_TTL_MS;
        resetCodes.put(email.toLowerCase(Locale.ROOT), rc);
        // The "mail": one line on the server's console.
        System.out.println("reset code for " + email + ": " + rc.code);
        System.out.flush();
        return new JSONObject();
    }

    private JSONObject resetConfirm(JSONObject d) throws Fail {
        String key = str(d, "email").trim().toLowerCase(Locale.ROOT);
        String code = str(d, "code").trim();
        String newPassword = str(d, "newPassword");
        ResetCode rc = resetCodes.get(key);
        if (rc == null || code.isEmpty() || !rc.code.equals(code)) throw new Fail(BAD_REQUEST, "验证码错误");
        if (System.currentTimeMillis() > rc.expiresAt) {
            resetCodes.remove(key);
            throw new Fail(BAD_REQUEST, "验证码已过期，请重新获取");
        }
        User u = users.get(rc.userId);
        if (u == null) {
            resetCodes.remove(key);
            throw new Fail(NOT_FOUND, "用户不存在");
        }
        checkPassword(newPassword);
        setPassword(u, newPassword);
        resetCodes.remove(key);
        dropTokens(u.id, null);
        return new JSONObject();
    }

    private JSONObject versionCheck(JSONObject d) throws JSONException {
        String latest = latestVersion;
        return obj("latest_version", latest, "update_url", updateUrl,
                "sha256", updateSha256, "update_sha256", updateSha256);
    }

    // ------------------------------------------------------------------ own account

    private JSONObject profileUpdate(User u, JSONObject d) throws Fail, JSONException {
        String nickname = str(d, "nickname").trim();
        String email = str(d, "email").trim();
        String phone = str(d, "phone").trim();
        if (nickname.isEmpty()) throw new Fail(BAD_REQUEST, "昵称不能为空");
        if (nickname.length() > 64) throw new Fail(BAD_REQUEST, "昵称过长");
        if (!email.isEmpty() && !EMAIL.matcher(email).matches()) throw new Fail(BAD_REQUEST, "邮箱格式不正确");
        if (!phone.isEmpty() && !PHONE.matcher(phone).matches()) throw new Fail(BAD_REQUEST, "手机号格式不正确");
        User other = email.isEmpty() ? null : findByEmail(email);
        if (other != null && other != u) throw new Fail(CONFLICT, "该邮箱已被其他账号使用");
        u.nickname = nickname;
        u.email = email;
        u.phone = phone;
        return obj("user", userJson(u));
    }

    private JSONObject updateAvatar(User u, JSONObject d) {
        u.avatar = str(d, "avatar"); // kept byte-for-byte, returned as is by profile_get
        return new JSONObject();
    }

    private JSONObject deleteSelf(User u) throws Fail, JSONException {
        if (isAdmin(u)) throw new Fail(FORBIDDEN, "管理员账号不能注销");
        deleteUser(u);
        return obj("deleted", 1);
    }

    // ------------------------------------------------------------------ accounts

    private JSONObject accountList(User me) throws JSONException {
        JSONArray arr = new JSONArray();
        if (isAdmin(me)) {
            for (User u : users.values()) arr.put(accountJson(u));
        } else {
            arr.put(accountJson(me));
        }
        return obj("accounts", arr);
    }

    private JSONObject accountDelete(User me, JSONObject d) throws Fail, JSONException {
        User target = findUser(str(d, "username").trim());
        if (target == null) throw new Fail(NOT_FOUND, "用户不存在");
        if (target != me && !isAdmin(me)) throw new Fail(FORBIDDEN, "需要管理员权限");
        if (isAdmin(target)) throw new Fail(FORBIDDEN, "不能删除管理员账号");
        deleteUser(target);
        return obj("deleted", 1);
    }

    private JSONObject accountViewData(User me, JSONObject d) throws Fail, JSONException {
        String name = str(d, "username").trim();
        User target = name.isEmpty() ? me : findUser(name);
        if (target == null) throw new Fail(NOT_FOUND, "用户不存在");
        if (target != me && !isAdmin(me)) throw new Fail(FORBIDDEN, "需要管理员权限");
        return syncData(target);
    }

    private JSONObject adminDeleteUser(User me, JSONObject d) throws Fail, JSONException {
        User target = targetUser(d);
        if (target == me) throw new Fail(BAD_REQUEST, "不能删除自己");
        if (isAdmin(target)) throw new Fail(FORBIDDEN, "不能删除管理员账号");
        deleteUser(target);
        return obj("deleted", 1);
    }

    private JSONObject adminResetPassword(User me, String myToken, JSONObject d) throws Fail {
        User target = targetUser(d);
        String newPassword = str(d, "new_password");
        checkPassword(newPassword);
        setPassword(target, newPassword);
        dropTokens(target.id, target == me ? myToken : null); // others must log in again
        return new JSONObject();
    }

    private JSONObject adminSetRole(User me, JSONObject d) throws Fail {
        User target = targetUser(d);
        String role = str(d, "role").trim().toLowerCase(Locale.ROOT);
        if (!role.equals("admin") && !role.equals("user")) throw new Fail(BAD_REQUEST, "角色只能是 admin 或 user");
        if (target == me && !role.equals("admin")) throw new Fail(BAD_REQUEST, "不能取消自己的管理员权限");
        target.role = role;
        return new JSONObject();
    }

    private JSONObject adminSetStatus(User me, JSONObject d) throws Fail {
        User target = targetUser(d);
        int status = d.optInt("status", -1);
        if (status != 0 && status != 1) throw new Fail(BAD_REQUEST, "状态只能是 0（启用）或 1（禁用）");
        if (target == me && status == 1) throw new Fail(BAD_REQUEST, "不能禁用自己");
        target.status = status;
        if (status == 1) dropTokens(target.id, null);
        return new JSONObject();
    }

    private User targetUser(JSONObject d) throws Fail {
        User target = users.get(d.optLong("user_id", 0));
        if (target == null) throw new Fail(NOT_FOUND, "用户不存在");
        return target;
    }

    // ------------------------------------------------------------------ notes and todos

    private JSONObject syncData(User u) throws JSONException {
        return obj("user", userJson(u), "notes", noteArray(u.id), "todos", todoArray(u.id));
    }

    private JSONObject noteCreate(User u, JSONObject d) throws JSONException {
        Note n = new Note();
        n.id = nextNoteId++;
        n.userId = u.id;
        n.title = str(d, "title");
        n.content = str(d, "content");
        n.createdAt = now();
        n.updatedAt = n.createdAt;
        notes.put(n.id, n);
        return obj("id", n.id, "note", noteJson(n));
    }

    private JSONObject noteUpdate(User u, JSONObject d) throws Fail, JSONException {
        Note n = liveNote(u, d.optLong("id", 0));
        if (d.has("title")) n.title = str(d, "title");
        if (d.has("content")) n.content = str(d, "content");
        n.updatedAt = now();
        return obj("note", noteJson(n));
    }

    private JSONObject noteDelete(User u, JSONObject d) throws Fail {
        liveNote(u, d.optLong("id", 0)).deletedAt = now();
        return new JSONObject();
    }

    private Note liveNote(User u, long id) throws Fail {
        Note n = notes.get(id);
        if (n == null || n.userId != u.id || n.deletedAt != null) throw new Fail(NOT_FOUND, "笔记不存在");
        return n;
    }

    private JSONObject todoCreate(User u, JSONObject d) throws Fail, JSONException {
        String text = str(d, "text");
        if (text.trim().isEmpty()) throw new Fail(BAD_REQUEST, "待办内容不能为空");
        Todo t = new Todo();
        t.id = nextTodoId++;
        t.userId = u.id;
        t.text = text;
        t.createdAt = now();
        t.updatedAt = t.createdAt;
        t.done = d.optBoolean("done", false);
        if (t.done) t.completedAt = t.createdAt;
        t.remindAt = str(d, "remind_at").trim();
        String repeat = repeatOf(d);
        if (repeat != null) t.repeat = repeat;
        t.progress = str(d, "progress");
        todos.put(t.id, t);
        return obj("id", t.id, "todo", todoJson(t));
    }

    /** Only the keys present change; absent ones (remind_at, repeat, progress, ...) are kept. */
    private JSONObject todoUpdate(User u, JSONObject d) throws Fail, JSONException {
        Todo t = liveTodo(u, d.optLong("id", 0));
        String stamp = now();
        if (d.has("text")) t.text = str(d, "text");
        if (d.has("done")) {
            boolean done = d.optBoolean("done", false);
            if (done && !t.done) t.completedAt = stamp;
            if (!done) t.completedAt = "";
            t.done = done;
        }
        if (d.has("remind_at")) t.remindAt = str(d, "remind_at").trim();
        String repeat = repeatOf(d);
        if (repeat != null) t.repeat = repeat;
        if (d.has("progress")) t.progress = str(d, "progress");
        t.updatedAt = stamp;
        return obj("todo", todoJson(t));
    }

    private JSONObject todoDelete(User u, JSONObject d) throws Fail {
        liveTodo(u, d.optLong("id", 0)).deletedAt = now();
        return new JSONObject();
    }

    private Todo liveTodo(User u, long id) throws Fail {
        Todo t = todos.get(id);
        if (t == null || t.userId != u.id || t.deletedAt != null) throw new Fail(NOT_FOUND, "待办不存在");
        return t;
    }

    /** "repeat" wins over "repeat_cycle"; unknown values become "none"; null when neither is sent. */
    private static String repeatOf(JSONObject d) {
        String v = d.has("repeat") ? str(d, "repeat") : d.has("repeat_cycle") ? str(d, "repeat_cycle") : null;
        if (v == null) return null;
        v = v.trim().toLowerCase(Locale.ROOT);
        return REPEATS.contains(v) ? v : "none";
    }

    // ------------------------------------------------------------------ recycle bin

    private JSONObject recycleList(User u) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (Note n : notes.values()) {
            if (n.userId == u.id && n.deletedAt != null) {
                items.add(obj("kind", "note", "id", n.id, "title", n.title, "content", n.content,
                        "done", false, "created_at", n.createdAt, "updated_at", n.updatedAt,
                        "deleted_at", n.deletedAt));
            }
        }
        for (Todo t : todos.values()) {
            if (t.userId == u.id && t.deletedAt != null) {
                items.add(obj("kind", "todo", "id", t.id, "title", t.text, "text", t.text,
                        "content", t.progress, "done", t.done, "created_at", t.createdAt,
                        "updated_at", t.updatedAt, "deleted_at", t.deletedAt));
            }
        }
        // Newest deletion first; for equal times the higher id (made later) first.
        items.sort(Comparator.comparing((JSONObject o) -> o.optString("deleted_at"))
                .thenComparingLong(o -> o.optLong("id")).reversed());
        JSONArray arr = new JSONArray();
        for (JSONObject o : items) arr.put(o);
        return obj("items", arr);
    }

    private JSONObject recycleRestore(User u, JSONObject d) throws Fail {
        String kind = str(d, "kind");
        long id = d.optLong("id", 0);
        if (kind.equals("note")) {
            binnedNote(u, id).deletedAt = null;
        } else if (kind.equals("todo")) {
            binnedTodo(u, id).deletedAt = null;
        } else {
            throw new Fail(BAD_REQUEST, "未知的回收站类型：" + kind);
        }
        return new JSONObject();
    }

    private JSONObject recyclePurge(User u, JSONObject d) throws Fail {
        String kind = str(d, "kind");
        long id = d.optLong("id", 0);
        if (kind.equals("note")) {
            notes.remove(binnedNote(u, id).id);
        } else if (kind.equals("todo")) {
            todos.remove(binnedTodo(u, id).id);
        } else {
            throw new Fail(BAD_REQUEST, "未知的回收站类型：" + kind);
        }
        return new JSONObject();
    }

    private Note binnedNote(User u, long id) throws Fail {
        Note n = notes.get(id);
        if (n == null || n.userId != u.id || n.deletedAt == null) throw new Fail(NOT_FOUND, "回收站中没有该项目");
        return n;
    }

    private Todo binnedTodo(User u, long id) throws Fail {
        Todo t = todos.get(id);
        if (t == null || t.userId != u.id || t.deletedAt == null) throw new Fail(NOT_FOUND, "回收站中没有该项目");
        return t;
    }

    // ------------------------------------------------------------------ notices

    /** Notices for all users and those aimed at u; an admin sees every notice. Newest first. */
    private List<Notice> visibleNotices(User u) {
        List<Notice> out = new ArrayList<>();
        for (Notice n : notices.values()) {
            if (n.targetUserId == 0 || n.targetUserId == u.id || isAdmin(u)) out.add(n);
        }
        out.sort(Comparator.comparingLong((Notice n) -> n.id).reversed());
        return out;
    }

    private JSONObject noticeList(User u) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Notice n : visibleNotices(u)) {
            arr.put(obj("id", n.id, "publisher_id", n.publisherId,
                    "target_user_id", n.targetUserId > 0 ? (Object) n.targetUserId : JSONObject.NULL,
                    "title", n.title, "content", n.content, "created_at", n.createdAt,
                    "is_read", n.readBy.contains(u.id)));
        }
        return obj("notices", arr);
    }

    private JSONObject noticePublish(User admin, JSONObject d) throws Fail, JSONException {
        String title = str(d, "title").trim();
        String content = str(d, "content");
        if (title.isEmpty()) throw new Fail(BAD_REQUEST, "标题不能为空");
        long target = d.isNull("target_user_id") ? 0 : d.optLong("target_user_id", 0);
        if (target < 0) target = 0;
        if (target > 0 && !users.containsKey(target)) throw new Fail(NOT_FOUND, "目标用户不存在");
        Notice n = new Notice();
        n.id = nextNoticeId++;
        n.publisherId = admin.id;
        n.targetUserId = target;
        n.title = title;
        n.content = content;
        n.createdAt = now();
        notices.put(n.id, n);
        return obj("id", n.id);
    }

    private JSONObject noticeRead(User u, JSONObject d) throws Fail {
        Notice n = notices.get(d.optLong("id", 0));
        if (n == null || !visibleNotices(u).contains(n)) throw new Fail(NOT_FOUND, "通知不存在");
        n.readBy.add(u.id);
        return new JSONObject();
    }

    private JSONObject noticeReadAll(User u) {
        for (Notice n : visibleNotices(u)) n.readBy.add(u.id);
        return new JSONObject();
    }

    private JSONObject noticeDelete(User admin, JSONObject d) throws Fail {
        if (notices.remove(d.optLong("id", 0)) == null) throw new Fail(NOT_FOUND, "通知不存在");
        return new JSONObject();
    }

    private JSONObject noticeUnreadCount(User u) throws JSONException {
        long count = 0;
        for (Notice n : visibleNotices(u)) if (!n.readBy.contains(u.id)) count++;
        return obj("count", count);
    }

    // ------------------------------------------------------------------ todo reminder notices

    private JSONObject todoNoticeAdd(User u, JSONObject d) throws JSONException {
        long todoId = d.optLong("todo_id", 0);
        String remindAt = str(d, "remind_at").trim();
        // The same reminder (todo and time) sent twice, e.g. after a lost reply, is recorded once.
        if (todoId > 0 && !remindAt.isEmpty()) {
            for (TodoNotice tn : todoNotices.values()) {
                if (tn.userId == u.id && tn.todoId == todoId && tn.remindAt.equals(remindAt)) {
                    return obj("id", tn.id);
                }
            }
        }
        TodoNotice tn = new TodoNotice();
        tn.id = nextTodoNoticeId++;
        tn.userId = u.id;
        tn.todoId = todoId;
        tn.text = str(d, "text");
        tn.remindAt = remindAt;
        tn.createdAt = now();
        String triggered = str(d, "triggered_at").trim();
        tn.triggeredAt = triggered.isEmpty() ? tn.createdAt : triggered;
        tn.readFlag = 0;
        todoNotices.put(tn.id, tn);
        return obj("id", tn.id);
    }

    private List<TodoNotice> myTodoNotices(User u) {
        List<TodoNotice> out = new ArrayList<>();
        for (TodoNotice tn : todoNotices.values()) if (tn.userId == u.id) out.add(tn);
        out.sort(Comparator.comparing((TodoNotice tn) -> tn.triggeredAt)
                .thenComparingLong(tn -> tn.id).reversed());
        return out;
    }

    private JSONObject todoNoticeList(User u) throws JSONException {
        JSONArray arr = new JSONArray();
        for (TodoNotice tn : myTodoNotices(u)) {
            arr.put(obj("id", tn.id, "todo_id", tn.todoId, "text", tn.text, "remind_at", tn.remindAt,
                    "triggered_at", tn.triggeredAt, "created_at", tn.createdAt, "read_flag", tn.readFlag));
        }
        return obj("todo_notices", arr);
    }

    private TodoNotice ownTodoNotice(User u, long id) throws Fail {
        TodoNotice tn = todoNotices.get(id);
        if (tn == null || tn.userId != u.id) throw new Fail(NOT_FOUND, "提醒记录不存在");
        return tn;
    }

    private JSONObject todoNoticeRead(User u, JSONObject d) throws Fail {
        ownTodoNotice(u, d.optLong("id", 0)).readFlag = 1;
        return new JSONObject();
    }

    private JSONObject todoNoticeReadAll(User u) {
        for (TodoNotice tn : myTodoNotices(u)) tn.readFlag = 1;
        return new JSONObject();
    }

    private JSONObject todoNoticeDelete(User u, JSONObject d) throws Fail {
        todoNotices.remove(ownTodoNotice(u, d.optLong("id", 0)).id);
        return new JSONObject();
    }

    private JSONObject todoNoticeUnreadCount(User u) throws JSONException {
        long count = 0;
        for (TodoNotice tn : myTodoNotices(u)) if (tn.readFlag == 0) count++;
        return obj("count", count);
    }

    // ------------------------------------------------------------------ feedback messages

    /** Logged-in callers are named from their token; a request with no token at all is anonymous. */
    private JSONObject messageAdd(String token, JSONObject d) throws Fail, JSONException {
        User u = (token == null || token.isEmpty()) ? null : me(token);
        String content = str(d, "content").trim();
        if (content.isEmpty()) throw new Fail(BAD_REQUEST, "留言内容不能为空");
        Message m = new Message();
        m.id = nextMessageId++;
        m.userId = u != null ? u.id : 0;
        m.username = u != null ? u.username : "";
        m.contactName = d.has("contactName") ? str(d, "contactName") : str(d, "contact_name");
        m.contact = str(d, "contact");
        m.content = content;
        m.createdAt = now();
        m.updatedAt = m.createdAt;
        messages.put(m.id, m);
        return obj("id", m.id);
    }

    private JSONObject messageMyList(User u) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Message m : newestMessages()) if (m.userId == u.id) arr.put(messageJson(m));
        return obj("messages", arr);
    }

    private JSONObject messageList(User admin) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Message m : newestMessages()) arr.put(messageJson(m));
        return obj("messages", arr);
    }

    private JSONObject messageUpdateStatus(User admin, JSONObject d) throws Fail {
        Message m = messages.get(d.optLong("id", 0));
        if (m == null) throw new Fail(NOT_FOUND, "留言不存在");
        String status = d.isNull("status") ? "待处理" : str(d, "status").trim();
        if (!MESSAGE_STATUSES.contains(status)) throw new Fail(BAD_REQUEST, "状态只能是 待处理、处理中 或 已处理");
        m.status = status;
        if (d.has("reply")) m.reply = str(d, "reply").trim();
        m.updatedAt = now();
        return new JSONObject();
    }

    private List<Message> newestMessages() {
        List<Message> out = new ArrayList<>(messages.values());
        out.sort(Comparator.comparingLong((Message m) -> m.id).reversed());
        return out;
    }

    // ------------------------------------------------------------------ users, tokens, passwords

    private User me(String token) throws Fail {
        if (token == null || token.isEmpty()) throw new Fail(UNAUTHORIZED, "请先登录");
        Long id = tokens.get(token);
        User u = id == null ? null : users.get(id);
        if (u == null) throw new Fail(UNAUTHORIZED, "登录已失效，请重新登录");
        if (u.status == 1) throw new Fail(FORBIDDEN, "账号已被禁用");
        return u;
    }

    private User admin(String token) throws Fail {
        User u = me(token);
        if (!isAdmin(u)) throw new Fail(FORBIDDEN, "需要管理员权限");
        return u;
    }

    private static boolean isAdmin(User u) {
        return "admin".equals(u.role);
    }

    /** Usernames are unique ignoring case; the stored spelling is what replies carry. */
    private User findUser(String username) {
        if (username == null || username.isEmpty()) return null;
        for (User u : users.values()) if (u.username.equalsIgnoreCase(username)) return u;
        return null;
    }

    private User findByEmail(String email) {
        if (email == null || email.isEmpty()) return null;
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    private User newUser(String username, String password) {
        User u = new User();
        u.id = nextUserId++;
        u.username = username;
        u.nickname = username;
        u.registeredAt = now();
        setPassword(u, password);
        users.put(u.id, u);
        return u;
    }

    /** Removes the account with its notes, todos, reminder records, sessions and targeted notices. */
    private void deleteUser(User u) {
        users.remove(u.id);
        dropTokens(u.id, null);
        notes.values().removeIf(n -> n.userId == u.id);
        todos.values().removeIf(t -> t.userId == u.id);
        todoNotices.values().removeIf(tn -> tn.userId == u.id);
        resetCodes.values().removeIf(rc -> rc.userId == u.id);
        notices.values().removeIf(n -> n.targetUserId == u.id);
        for (Notice n : notices.values()) n.readBy.remove(u.id);
        // Feedback messages stay: they are the admins' record and keep the sender's name.
    }

    private String issueToken(User u) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = hex(bytes);
        tokens.put(token, u.id);
        return token;
    }

    /** Ends every session of the user except keep (may be null). */
    private void dropTokens(long userId, String keep) {
        tokens.entrySet().removeIf(e -> e.getValue() == userId && !e.getKey().equals(keep));
    }

    private static void checkPassword(String password) throws Fail {
        if (password == null || password.isEmpty()) throw new Fail(BAD_REQUEST, "请输入密码");
    }

    private void setPassword(User u, String password) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        u.salt = hex(salt);
        u.passwordHash = hash(u.salt, password);
    }

    private static boolean passwordMatches(User u, String password) {
        return MessageDigest.isEqual(u.passwordHash.getBytes(StandardCharsets.UTF_8),
                hash(u.salt, password).getBytes(StandardCharsets.UTF_8));
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return hex(md.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ JSON shapes

    /** Server-side word count: the non-blank characters of the user's live notes. */
    private long wordCount(long userId) {
        long count = 0;
        for (Note n : notes.values()) {
            if (n.userId != userId || n.deletedAt != null) continue;
            count += (n.title + n.content).codePoints().filter(c -> !Character.isWhitespace(c)).count();
        }
        return count;
    }

    private JSONObject userJson(User u) throws JSONException {
        return obj("id", u.id, "user_id", u.id, "username", u.username, "nickname", u.nickname,
                "email", u.email, "phone", u.phone, "avatar", u.avatar, "word_count", wordCount(u.id),
                "registered_at", u.registeredAt, "created_at", u.registeredAt,
                "role", u.role, "status", u.status);
    }

    private static JSONObject accountJson(User u) throws JSONException {
        return obj("id", u.id, "username", u.username, "nickname", u.nickname, "email", u.email,
                "phone", u.phone, "created_at", u.registeredAt, "role", u.role, "status", u.status);
    }

    private static JSONObject noteJson(Note n) throws JSONException {
        return obj("id", n.id, "title", n.title, "content", n.content,
                "created_at", n.createdAt, "updated_at", n.updatedAt);
    }

    private static JSONObject todoJson(Todo t) throws JSONException {
        return obj("id", t.id, "text", t.text, "done", t.done, "created_at", t.createdAt,
                "updated_at", t.updatedAt, "completed_at", t.completedAt, "remind_at", t.remindAt,
                "repeat", t.repeat, "repeat_cycle", t.repeat, "progress", t.progress);
    }

    private static JSONObject messageJson(Message m) throws JSONException {
        return obj("id", m.id, "username", m.username, "contact_name", m.contactName,
                "contact", m.contact, "content", m.content, "status", m.status, "reply", m.reply,
                "created_at", m.createdAt, "updated_at", m.updatedAt);
    }

    /** Live notes, most recently changed first. */
    private JSONArray noteArray(long userId) throws JSONException {
        List<Note> list = new ArrayList<>();
        for (Note n : notes.values()) if (n.userId == userId && n.deletedAt == null) list.add(n);
        list.sort(Comparator.comparing((Note n) -> n.updatedAt).thenComparingLong(n -> n.id).reversed());
        JSONArray arr = new JSONArray();
        for (Note n : list) arr.put(noteJson(n));
        return arr;
    }

    /** Live todos, newest first (the client puts open ones before done ones itself). */
    private JSONArray todoArray(long userId) throws JSONException {
        List<Todo> list = new ArrayList<>();
        for (Todo t : todos.values()) if (t.userId == userId && t.deletedAt == null) list.add(t);
        list.sort(Comparator.comparingLong((Todo t) -> t.id).reversed());
        JSONArray arr = new JSONArray();
        for (Todo t : list) arr.put(todoJson(t));
        return arr;
    }

    // ------------------------------------------------------------------ small helpers

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    /** optString that turns JSON null into "" rather than "null". */
    private static String str(JSONObject d, String key) {
        return d.isNull(key) ? "" : d.optString(key, "");
    }

    /** Builds an object from key, value pairs. */
    static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02X", b & 0xFF));
        return sb.toString();
    }
}
