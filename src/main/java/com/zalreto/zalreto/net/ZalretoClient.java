/*
 * Talks to a single JSON-over-TLS server on behalf of the app and keeps the logged-in session in
 * one shared instance. Every public call builds a small JSON data object and wraps it in an
 * envelope through request. exchange opens a fresh TCP connection, pins the server certificate,
 * and sends one length-prefixed frame. It then reads one frame back and closes the connection.
 * Read-only calls go through requestRead, which retries network failures. Login and profile calls
 * store the token and user through applySession, and every later call reads that token to
 * authenticate.
 */
package com.zalreto.zalreto.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every failure reaches callers as a ZalretoException whose code tells the kinds apart. The local
 * codes are -1 for building or response-shape errors, -2 for connect or IO errors, -3 for
 * timeouts, -4 for TLS, -5 for a bad frame length and -6 for unparseable JSON. Any other code is
 * passed through from the server's "code" field.
 */
public final class ZalretoClient {
    /**
     * Eagerly built, and the constructor is private, so all callers share the same token and
     * current user.
     */
    private static final ZalretoClient INSTANCE = new ZalretoClient();

    public static ZalretoClient getInstance() {
        return INSTANCE;
    }

    public static final String DEFAULT_HOST = "203.0.113.10";
    public static final int DEFAULT_PORT = 7200;
    /**
     * Compared, ignoring case, with the uppercase hex SHA-256 of the server's leaf certificate in
     * FingerprintTrustManager.
     */
    public static final String DEFAULT_FINGERPRINT =
            "CE7ECC5A3B27D7E5315FD66AF7787BDEBEBA3DA93A2CF47FE38C2E5930F263FF";
    /**
     * Used both as the connect timeout and as the socket read timeout, so a silent server also
     * fails after this long with code -3.
     */
    public static final int TIMEOUT_MS = 10000;
    /**
     * Upper bound on a response frame's declared length, 16 × 1024 × 1024 = 16777216 bytes,
     * checked before the body buffer is allocated.
     */
    private static final int MAX_FRAME = 16 * 1024 * 1024;
    /**
     * First retry waits this long, and each later retry doubles it; see requestRead.
     */
    private static final long RETRY_BASE_DELAY_MS = 300L;

    private final String host = System.getProperty("zalreto.host", DEFAULT_HOST);
    private final int port = Integer.getInteger("zalreto.port", DEFAULT_PORT);
    private final String fingerprint = System.getProperty("zalreto.fingerprint", DEFAULT_FINGERPRINT);
    /**
     * Never null because applySession maps null to an empty string, which lets isLoggedIn call
     * isEmpty directly. Volatile so getters see the latest session without locking.
     */
    private volatile String token = "";
    /**
     * Replaced by applySession and mutated in place by accountUpdateAvatar; never null by the same
     * mapping.
     */
    private volatile Models.UserProfile currentUser = new Models.UserProfile();

    private ZalretoClient() {
    }

    /**
     * Performs one round trip over a fresh connection: connect, TLS handshake against the pinned
     * fingerprint, write one frame, read one frame, parse it as JSON. A new SSLContext and socket
     * are made per call, so no connection state survives between requests. The finally block
     * closes the socket on every path.
     */
    private JSONObject exchange(String payloadJson) throws ZalretoException {
        Socket rawSocket = null;
        SSLSocket sslSocket = null;
        try {
            rawSocket = new Socket();
            rawSocket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            // Without a read timeout, readInt below could block forever on a server that accepts
            // the connection but never answers.
            rawSocket.setSoTimeout(TIMEOUT_MS);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // The only trust check is the custom manager, which decides by certificate fingerprint
            // alone; no key managers are given, so no client certificate is offered.
            sslContext.init(null, new TrustManager[]{new FingerprintTrustManager(fingerprint)}, new SecureRandom());
            SSLSocketFactory socketFactory = sslContext.getSocketFactory();
            sslSocket = (SSLSocket) socketFactory.createSocket(rawSocket, host, port, true);
            // Keeps only TLSv1.2 and TLSv1.3 from what the platform already enables. If neither is
            // enabled the list stays empty and the platform defaults are left untouched rather
            // than setting an empty protocol list.
            List<String> preferredProtocols = new ArrayList<>();
            for (String protocol : sslSocket.getEnabledProtocols()) {
                if ("TLSv1.2".equals(protocol) || "TLSv1.3".equals(protocol)) {
                    preferredProtocols.add(protocol);
                }
            }
            if (!preferredProtocols.isEmpty()) {
                sslSocket.setEnabledProtocols(preferredProtocols.toArray(new String[0]));
            }
            // Starting the handshake explicitly makes certificate and TLS errors surface here as
            // SSLException (code -4) instead of on the first write.
            sslSocket.startHandshake();

            byte[] payload = payloadJson.getBytes(StandardCharsets.UTF_8);
            DataOutputStream out = new DataOutputStream(sslSocket.getOutputStream());
            // Frame format: a 4-byte big-endian length from writeInt, then that many UTF-8 bytes.
            // The length counts bytes, not characters, so a 3-byte Chinese character adds 3.
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();

            DataInputStream in = new DataInputStream(sslSocket.getInputStream());
            int length = in.readInt();
            // A zero, negative or oversized length is rejected before allocation. For example, a
            // declared 20000000 exceeds 16777216 and throws -5 instead of allocating 20 MB.
            if (length <= 0 || length > MAX_FRAME) {
                throw new ZalretoException("无效的响应帧长度", -5);
            }
            byte[] body = new byte[length];
            // readFully loops until the whole body arrives. A connection closed early throws
            // EOFException, which is an IOException and maps to code -2.
            in.readFully(body);
            String responseJson = new String(body, StandardCharsets.UTF_8);
            try {
                return new JSONObject(responseJson);
            } catch (JSONException e) {
                throw new ZalretoException("响应 JSON 解析失败", -6, e);
            }
        } catch (ZalretoException e) {
            throw e;
        } catch (SocketTimeoutException e) {
            throw new ZalretoException("连接服务器超时，请检查网络", -3, e);
        } catch (SSLException e) {
            throw new ZalretoException("TLS 握手失败，请检查网络", -4, e);
        } catch (UnknownHostException e) {
            // An unresolvable host name makes connect throw UnknownHostException, which is
            // reported with the same -2 code as other connect failures.
            throw new ZalretoException("无法解析服务器地址，请检查网络", -2, e);
        } catch (GeneralSecurityException e) {
            // Covers SSLContext.getInstance and init failures, which are not IOExceptions.
            throw new ZalretoException("TLS 初始化失败，请检查网络", -4, e);
        } catch (IOException e) {
            throw new ZalretoException("连接服务器失败，请检查网络", -2, e);
        } finally {
            // 关闭 SSLSocket 会一并关闭底层 Socket；未建立 SSLSocket 时只关底层 Socket。
            if (sslSocket != null) {
                try {
                    sslSocket.close();
                } catch (IOException ignored) {
                }
            } else if (rawSocket != null) {
                try {
                    rawSocket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Decides what requestRead may retry: only codes -2 (connect/IO) and -3 (timeout). TLS, frame,
     * parse and build errors fail at once. A server-sent code that happens to be -2 or -3 is also
     * treated as retryable, because it lands in the same code field.
     */
    private static boolean isTransientNetworkError(ZalretoException exception) {
        int code = exception.getCode();
        return code == -2 || code == -3;
    }

    /**
     * Wraps data in the envelope {"t": type, "token": ..., "d": data}, exchanges it, and unwraps
     * the reply. A reply whose "ok" is missing or false becomes a ZalretoException carrying the
     * server's "msg" and "code", with fallbacks when those are absent. On success it returns "d",
     * or an empty object when "d" is missing or not an object, so callers never get null.
     */
    private JSONObject request(String type, String token, JSONObject data) throws ZalretoException {
        JSONObject envelope = new JSONObject();
        try {
            envelope.put("t", type);
            // Auth calls pass null here so no token key is sent; an empty session token is
            // likewise left out rather than sent as "".
            if (token != null && !token.isEmpty()) {
                envelope.put("token", token);
            }
            // "d" is always present, even when the caller passed null.
            envelope.put("d", data != null ? data : new JSONObject());
        } catch (JSONException e) {
            throw new ZalretoException("构建请求信封失败", -1, e);
        }

        JSONObject resp = exchange(envelope.toString());
        boolean ok = resp.optBoolean("ok", false);
        if (!ok) {
            String message = resp.optString("msg", "服务端返回错误");
            int code = resp.optInt("code", -1);
            throw new ZalretoException(message, code);
        }
        JSONObject body = resp.optJSONObject("d");
        return body != null ? body : new JSONObject();
    }

    /**
     * Retries request up to 3 attempts in total on transient network errors, with doubling delays.
     * Trace: attempt 1 fails with -3, sleep 300 ms; attempt 2 fails, sleep 600 ms; attempt 3 fails
     * and the exception is thrown. Only list, count, profile, sync and version calls use it. Write
     * calls use request directly, so a timed-out write is never resent.
     */
    private JSONObject requestRead(String type, String token, JSONObject data) throws ZalretoException {
        final int maxAttempts = 3;
        int attempt = 1;
        while (true) {
            try {
                return request(type, token, data);
            } catch (ZalretoException e) {
                // Non-transient errors and the last attempt's error go to the caller unchanged, so
                // the caller always sees the most recent failure.
                if (attempt >= maxAttempts || !isTransientNetworkError(e)) {
                    throw e;
                }
                try {
                    // RETRY_BASE_DELAY_MS << (attempt - 1) gives 300 then 600 ms; with maxAttempts
                    // 3 the shift never exceeds 1.
                    Thread.sleep(RETRY_BASE_DELAY_MS << (attempt - 1));
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag and gives up with the network error instead of
                    // retrying.
                    Thread.currentThread().interrupt();
                    throw e;
                }
                attempt++;
            }
        }
    }

    /**
     * Sends the username and returns the server's "deleted" count, or 0 when the reply
     * has none.
     */
    public int accountDelete(String username) throws ZalretoException {
        JSONObject data = new JSONObject();
        try {
            data.put("username", username != null ? username : "");
        } catch (JSONException e) {
            throw new ZalretoException("构建注销请求失败", -1, e);
        }
        JSONObject resp = request("account_delete", token, data);
        return resp.optInt("deleted", 0);
    }

    public int accountDeleteSelf() throws ZalretoException {
        JSONObject resp = request("account_delete_self", token, new JSONObject());
        return resp.optInt("deleted", 0);
    }

    /**
     * The one place both session fields are written together; synchronized so concurrent logins,
     * clears and token changes do not interleave their two writes.
     */
    public synchronized void applySession(String authToken, Models.UserProfile user) {
        this.token = authToken != null ? authToken : "";
        this.currentUser = user != null ? user : new Models.UserProfile();
    }

    /**
     * Resets to an empty token and a new blank profile, so isLoggedIn turns false.
     */
    public synchronized void clearSession() {
        applySession("", null);
    }

    public Models.UserProfile getCurrentUser() {
        return currentUser;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getToken() {
        return token;
    }

    /**
     * Relies on token never being null (see applySession).
     */
    public boolean isLoggedIn() {
        return !token.isEmpty();
    }

    /**
     * Sends no token, then requires a non-empty "token" in the reply or throws -1 without touching
     * the session. Only after that check is the session replaced, so a failed login leaves the
     * previous session in place.
     */
    public String login(String username, String password) throws ZalretoException {
        JSONObject data = new JSONObject();
        try {
            data.put("username", username != null ? username : "");
            data.put("password", password != null ? password : "");
        } catch (JSONException e) {
            throw new ZalretoException("构建登录请求失败", -1, e);
        }
        JSONObject result = request("auth_login", null, data);
        String resolvedToken = result.optString("token", "");
        if (resolvedToken.isEmpty()) {
            throw new ZalretoException("登录响应缺少 token", -1);
        }
        JSONObject userJson = result.optJSONObject("user");
        // Uses the nested "user" object when present. When it is absent and the reply has a
        // non-null "username", the reply itself is parsed as a flat profile. Example:
        // {"token":"t","username":"a"} is parsed whole. If neither is present, userJson (null) is
        // what gets passed to fromJson.
        applySession(resolvedToken,
                Models.UserProfile.fromJson(userJson != null || result.isNull("username") ? userJson : result));
        return resolvedToken;
    }

    public void messageAdd(String contactName, String contact, String content) throws ZalretoException {
        JSONObject data = new JSONObject();
        try {
            data.put("contactName", contactName != null ? contactName : "");
            data.put("contact", contact != null ? contact : "");
            data.put("content", content != null ? content : "");
        } catch (JSONException e) {
            throw new ZalretoException("构建留言请求失败", -1, e);
        }
        request("message_add", token, data);
    }

    /**
     * Retried read. A missing or null "messages" gives an empty list; entries that are not objects
     * are skipped. If "messages" is not an array, the JSONException is swallowed and the list
     * comes back empty. The other list methods below follow the same pattern with their own keys.
     */
    public java.util.List<Models.MessageItem> messageList() throws ZalretoException {
        JSONObject resp = requestRead("message_list", token, new JSONObject());
        java.util.ArrayList<Models.MessageItem> out = new java.util.ArrayList<>();
        if (resp.isNull("messages")) {
            return out;
        }
        try {
            JSONArray arr = resp.getJSONArray("messages");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) out.add(Models.MessageItem.fromJson(o));
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    public java.util.List<Models.MessageItem> messageMyList() throws ZalretoException {
        JSONObject resp = requestRead("message_my_list", token, new JSONObject());
        java.util.ArrayList<Models.MessageItem> out = new java.util.ArrayList<>();
        if (resp.isNull("messages")) {
            return out;
        }
        try {
            JSONArray arr = resp.getJSONArray("messages");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) out.add(Models.MessageItem.fromJson(o));
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    /**
     * A null status is replaced by a fixed default string before sending; a null reply becomes "".
     */
    public void messageUpdateStatus(long id, String status, String reply) throws ZalretoException {
        JSONObject data = new JSONObject();
        try {
            data.put("id", id);
            data.put("status", status != null ? status : "待处理");
            data.put("reply", reply != null ? reply : "");
        } catch (JSONException e) {
            throw new ZalretoException("构建状态更新请求失败", -1, e);
        }
        request("message_update_status", token, data);
    }

    /**
     * Returns the new note's "id", or -1 when the reply has none.
     */
    public long noteCreate(String title, String content) throws ZalretoException {
        JSONObject data = new JSONObject();
        try {
            data.put("title", title != null ? title : "");
            data.put("content", content != null ? content : "");
        } catch (JSONException e) {
            throw new ZalretoException("构建新建笔记请求失败", -1, e);
        }
        JSONObject resp = request("note_create", token, data);
        return resp != null ? resp.optLong("id", -1L) : -1L;
    }

    public void noteDelete(long id) throws ZalretoException {
        JSONObject data = new JSONObject();
        try {
            data.put("id", id);
        } catch (JSONException e) {
            throw new ZalretoException("构建删除笔记请求失败", -1, e);
        }
        request("note_delete", token, data);
    }

    public java.util.List<Models.NoteItem> noteList() throws ZalretoException {
        JSONObject resp = requestRead("note_list", token, new JSONObject());
        java.util.ArrayList<Models.NoteItem> out = new java.util.ArrayList<>();
        if (resp.isNull("notes")) {
            return out;
        }
        try {
            JSONArray arr = resp.getJSONArray("notes");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) {
                    out.add(Models.NoteItem.fromJson(o));
                }
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    public void noteUpdate(long id, String title, String content) throws ZalretoException {
        JSONObject data = new JSONObject();
        try {
            data.put("id", id);
            data.put("title", title != null ? title : "");
            data.put("content", content != null ? content : "");
        } catch (JSONException e) {
            throw new ZalretoException("构建更新笔记请求失败", -1, e);
        }
        request("note_update", token, data);
    }

    public void noticeDelete(long id) throws ZalretoException {
        JSONObject data = new JSONObject();
        try {
            data.put("id", id);
        } catch (JSONException e) {
            throw new ZalretoException("构建删除通知请求失败", -1, e);
        }
        request("notice_delete", token, data);
    }

    public java.util.List<Models.NoticeItem> noticeList() throws ZalretoException {
        JSONObject resp = requestRead("notice_list", token, new JSONObject());
        java.util.ArrayList<Models.NoticeItem> out = new java.util.ArrayList<>();
        if (resp.isNull("notices")) {
            return out;
        }
        try {
            JSONArray arr = resp.getJSONArray("notices");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) {
                    out.add(Models.NoticeItem.fromJson(o));
                }
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    /**
     * targetUserId is sent only when positive; 0 or a negative value leaves "target_user_id" out
     * of the request entirely.
     */
    public long noticePublish(String title, String content, long targetUserId) throws ZalretoException {
        JSONObject data = new JSONObject();
        try {
            data.put("title", title != null ? title : "");
            data.put("content", content != null ? content : "");
            if (targetUserId > 0) {
                data.put("target_user_id", targetUserId);
            }
        } catch (JSONException e) {
            throw new ZalretoException("构建发布通知请求失败", -1, e);
        }
        JSONObject resp = request("notice_publish", token, data);
        return resp.optLong("id", 0);
    }

    public void noticeRead(long id) throws ZalretoException {
        JSONObject data = new JSONObject();
        try {
            data.put("id", id);
        } catch (JSONException e) {
            throw new ZalretoException("构建标记已读请求失败", -1, e);
        }
        request("notice_read", token, data);
    }

    public void noticeReadAll() throws ZalretoException {
        request("notice_read_all", token, new JSONObject());
    }

    public long noticeUnreadCount() throws ZalretoException {
        JSONObject resp = requestRead("notice_unread_count", token, new JSONObject());
        return resp.optLong("count", 0);
    }

    /**
     * Prefers a nested "user" object and otherwise parses the whole reply as the profile. The
     * result replaces the current user while keeping the current token.
     */
    public Models.UserProfile profileGet() throws ZalretoException {
        JSONObject result = requestRead("profile_get", token, new JSONObject());
        JSONObject userJson = result.optJSONObject("user");
        Models.UserProfile user = Models.UserProfile.fromJson(userJson != null ? userJson : result);
        // Passes the token field read at this moment, so only the stored user changes.
        applySession(token, user);
        return user;
    }

    public void profileUpdate(String nickname, String email, String phone) throws ZalretoException {
        JSONObject data = new JSONObject();
        try {
            data.put("nickname", nickname != null ? nickname : "");
            data.put("email", email != null ? email : "");
            data.put("phone", phone != null ? phone : "");
        } catch (JSONException e) {
            throw new ZalretoException("构建保存资料请求失败", -1, e);
        }
        request("profile_update", token, data);
    }

    public java.util.List<Models.RecycleItem> recycleList() throws ZalretoException {
        JSONObject resp = requestRead("recycle_list", token, new JSONObject());
        java.util.ArrayList<Models.RecycleItem> out = new java.util.ArrayList<>();
        if (resp.isNull("items")) {
            return out;
        }
        try {
            JSONArray arr = resp.getJSONArray("items");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) {
                    out.add(Models.RecycleItem.fromJson(o));
                }
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    public void recyclePurge(String kind, long id) throws ZalretoException {
        JSONObject data = new JSONObject();
        try {
            data.put("kind", kind != null ? kind : "");
            data.put("id", id);
        } catch (JSONException e) {
            throw new ZalretoException("构建彻底删除请求失败", -1, e);
        }
        request("recycle_purge", token, data);
    }

    public void recycleRestore(String kind, long id) throws ZalretoException {
        JSONObject data = new JSONObject();
        try {
            data.put("kind", kind != null ? kind : "");
            data.put("id", id);
        } catch (JSONException e) {
            throw new ZalretoException("构建找回请求失败", -1, e);
        }
        request("recycle_restore", token, data);
    }

    /**
     * Sends no token and returns the reply's "token", or "" when absent. It does not call
     * applySession, so the caller must log in or set the token to start a session.
     */
    public String register(String username, String password, String email) throws ZalretoException {
        JSONObject data = new JSONObject();
        try {
            data.put("username", username != null ? username : "");
            data.put("password", password != null ? password : "");
            data.put("email", email != null ? email : "");
        } catch (JSONException e) {
            throw new ZalretoException("构建注册请求失败", -1, e);
        }
        JSONObject result = request("auth_register", null, data);
        return result.optString("token", "");
    }

    public void resetConfirm(String email, String code, String newPassword) throws ZalretoException {
        JSONObject data = new JSONObject();
        try {
            data.put("email", email != null ? email : "");
            data.put("code", code != null ? code : "");
            data.put("newPassword", newPassword != null ? newPassword : "");
        } catch (JSONException e) {
            throw new ZalretoException("构建重置请求失败", -1, e);
        }
        request("auth_reset_confirm", null, data);
    }

    public void resetRequest(String email) throws ZalretoException {
        JSONObject data = new JSONObject();
        try {
            data.put("email", email != null ? email : "");
        } catch (JSONException e) {
            throw new ZalretoException("构建验证码请求失败", -1, e);
        }
        request("auth_reset_req", null, data);
    }

    /**
     * Keeps the current user and replaces only the token; null becomes "" through applySession.
     */
    public synchronized void setToken(String token) {
        applySession(token, currentUser);
    }

    /**
     * Pins the server by certificate rather than by CA: it passes only when the SHA-256 of the
     * first certificate in the chain equals the expected hex string. getAcceptedIssuers returns an
     * empty array, and client certificates are never checked because this class is only installed
     * for client-side connections.
     */
    public static final class FingerprintTrustManager implements X509TrustManager {
        private final String expectedFingerprint;

        public FingerprintTrustManager(String fingerprint) {
            // A null fingerprint is stored as an empty string, so equalsIgnoreCase below never
            // sees null.
            this.expectedFingerprint = fingerprint != null ? fingerprint : "";
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain == null || chain.length == 0) {
                throw new CertificateException("服务端未提供证书");
            }
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // chain[0] is the server's own certificate; its DER encoding is hashed, giving 32
                // bytes and 64 hex digits.
                byte[] fingerprintBytes = digest.digest(chain[0].getEncoded());
                String actualFingerprint = toHex(fingerprintBytes);
                // Case-insensitive, so an expected value in lowercase hex still matches the
                // uppercase output of toHex.
                if (!expectedFingerprint.equalsIgnoreCase(actualFingerprint)) {
                    throw new CertificateException("服务端证书指纹不匹配");
                }
            } catch (NoSuchAlgorithmException e) {
                throw new CertificateException("SHA-256 算法不可用", e);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        /**
         * Turns each byte into two uppercase hex digits, high nibble first. The & 0x0F masks away
         * sign extension: for byte -1 (0xFF), value >> 4 is -1, and -1 & 0x0F is 15, giving "FF".
         * For 0x3A it gives '3' then 'A'.
         */
        private static String toHex(byte[] data) {
            StringBuilder builder = new StringBuilder(data.length * 2);
            for (byte value : data) {
                builder.append(Character.toUpperCase(Character.forDigit((value >> 4) & 0x0F, 16)));
                builder.append(Character.toUpperCase(Character.forDigit(value & 0x0F, 16)));
            }
            return builder.toString();
        }
    }

    public Models.SyncData syncAll() throws ZalretoException {
        JSONObject result = requestRead("sync_all", token, new JSONObject());
        JSONObject userJson = result.optJSONObject("user");
        Models.UserProfile user = Models.UserProfile.fromJson(userJson != null ? userJson : new JSONObject());
        applySession(token, user);

        Models.SyncData out = new Models.SyncData();
        out.user = user;
        if (!result.isNull("notes")) {
            try {
                JSONArray notes = result.getJSONArray("notes");
                for (int i = 0; i < notes.length(); i++) {
                    JSONObject noteJson = notes.optJSONObject(i);
                    if (noteJson != null) {
                        out.notes.add(Models.NoteItem.fromJson(noteJson));
                    }
                }
            } catch (JSONException ignored) {
            }
        }
        if (!result.isNull("todos")) {
            try {
                JSONArray todos = result.getJSONArray("todos");
                for (int i = 0; i < todos.length(); i++) {
                    JSONObject todoJson = todos.optJSONObject(i);
                    if (todoJson != null) {
                        out.todos.add(Models.TodoItem.fromJson(todoJson));
                    }
                }
            } catch (JSONException ignored) {
            }
        }
        return out;
    }

    /**
     * Delegates with empty remind and repeat values and discards the id returned by the
     * four-argument version.
     */
    public void todoCreate(String text, boolean done) throws ZalretoException {
        todoCreate(text, done, "", "");
    }

    public void todoDelete(long id) throws ZalretoException {
        JSONObject data = new JSONObject();
        try {
            data.put("id", id);
        } catch (JSONException e) {
            throw new ZalretoException("构建删除待办请求失败", -1, e);
        }
        request("todo_delete", token, data);
    }

    public java.util.List<Models.TodoItem> todoList() throws ZalretoException {
        JSONObject resp = requestRead("todo_list", token, new JSONObject());
        java.util.ArrayList<Models.TodoItem> out = new java.util.ArrayList<>();
        if (resp.isNull("todos")) {
            return out;
        }
        try {
            JSONArray arr = resp.getJSONArray("todos");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) {
                    out.add(Models.TodoItem.fromJson(o));
                }
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    public long todoNoticeAdd(long todoId, String todoText, String remindAt, String triggeredAt)
            throws ZalretoException {
        JSONObject data = new JSONObject();
        try {
            data.put("todo_id", todoId);
            data.put("text", todoText != null ? todoText : "");
            data.put("remind_at", remindAt != null ? remindAt : "");
            data.put("triggered_at", triggeredAt != null ? triggeredAt : "");
        } catch (JSONException e) {
            throw new ZalretoException("构建待办提醒上云请求失败", -1, e);
        }
        JSONObject resp = request("todo_notice_add", token, data);
        return resp != null ? resp.optLong("id", 0) : 0;
    }

    public void todoNoticeDelete(long id) throws ZalretoException {
        JSONObject data = new JSONObject();
        try {
            data.put("id", id);
        } catch (JSONException e) {
            throw new ZalretoException("构建删除待办提醒请求失败", -1, e);
        }
        request("todo_notice_delete", token, data);
    }

    public java.util.List<Models.TodoNoticeItem> todoNoticeList() throws ZalretoException {
        JSONObject resp = requestRead("todo_notice_list", token, new JSONObject());
        java.util.ArrayList<Models.TodoNoticeItem> out = new java.util.ArrayList<>();
        if (resp.isNull("todo_notices")) {
            return out;
        }
        try {
            JSONArray arr = resp.getJSONArray("todo_notices");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) {
                    out.add(Models.TodoNoticeItem.fromJson(o));
                }
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    public void todoNoticeRead(long id) throws ZalretoException {
        JSONObject data = new JSONObject();
        try {
            data.put("id", id);
        } catch (JSONException e) {
            throw new ZalretoException("构建待办提醒已读请求失败", -1, e);
        }
        request("todo_notice_read", token, data);
    }

    public void todoNoticeReadAll() throws ZalretoException {
        request("todo_notice_read_all", token, new JSONObject());
    }

    public long todoNoticeUnreadCount() throws ZalretoException {
        JSONObject resp = requestRead("todo_notice_unread_count", token, new JSONObject());
        return resp.optLong("count", 0);
    }

    /**
     * Sends an empty "remind_at" and no repeat fields, so callers get the server's handling of an
     * empty reminder time.
     */
    public void todoUpdate(long id, String text, boolean done) throws ZalretoException {
        todoUpdate(id, text, done, "");
    }

    public void todoUpdateProgress(long id, String text, boolean done, String progress) throws ZalretoException {
        JSONObject data = new JSONObject();
        try {
            data.put("id", id);
            data.put("text", text != null ? text : "");
            data.put("done", done);
            data.put("progress", progress != null ? progress : "");
        } catch (JSONException e) {
            throw new ZalretoException("构建更新待办进度请求失败", -1, e);
        }
        request("todo_update", token, data);
    }

    /**
     * Sends a fixed client version string without a token; it is a retried read and the reply is
     * parsed whole into VersionInfo.
     */
    public Models.VersionInfo versionCheck() throws ZalretoException {
        JSONObject data = new JSONObject();
        try {
            data.put("version", "2.2.90");
        } catch (JSONException ignored) {
        }
        JSONObject resp = requestRead("version_check", null, data);
        return Models.VersionInfo.fromJson(resp);
    }

    public void todoCreate(String text, boolean done, String remindAt) throws ZalretoException {
        todoCreate(text, done, remindAt, "");
    }

    public void todoUpdate(long id, String text, boolean done, String remindAt) throws ZalretoException {
        todoUpdate(id, text, done, remindAt, "");
    }

    public long todoCreate(String text, boolean done, String remindAt, String repeat) throws ZalretoException {
        JSONObject data = new JSONObject();
        try {
            data.put("text", text != null ? text : "");
            data.put("done", done);
            data.put("remind_at", remindAt != null ? remindAt : "");
            data.put("repeat_cycle", RepeatCycle.normalize(repeat));
            if (repeat != null && !repeat.isEmpty()) {
                data.put("repeat", RepeatCycle.normalize(repeat));
            }
        } catch (JSONException e) {
            throw new ZalretoException("构建新建待办请求失败", -1, e);
        }
        JSONObject resp = request("todo_create", token, data);
        return resp != null ? resp.optLong("id", 0) : 0;
    }

    public void todoUpdate(long id, String text, boolean done, String remindAt, String repeat) throws ZalretoException {
        JSONObject data = new JSONObject();
        try {
            data.put("id", id);
            data.put("text", text != null ? text : "");
            data.put("done", done);
            data.put("remind_at", remindAt != null ? remindAt : "");
            if (repeat != null && !repeat.isEmpty()) {
                data.put("repeat_cycle", RepeatCycle.normalize(repeat));
                data.put("repeat", RepeatCycle.normalize(repeat));
            }
        } catch (JSONException e) {
            throw new ZalretoException("构建更新待办请求失败", -1, e);
        }
        request("todo_update", token, data);
    }

    public List<Models.AccountItem> accountList() throws ZalretoException {
        JSONObject resp = requestRead("account_list", token, new JSONObject());
        ArrayList<Models.AccountItem> out = new ArrayList<>();
        if (resp.isNull("accounts")) {
            return out;
        }
        try {
            JSONArray arr = resp.getJSONArray("accounts");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) {
                    out.add(Models.AccountItem.fromJson(o));
                }
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    /**
     * Sends the avatar string as is, then updates the local profile only after the server accepts
     * it; a failed request throws before the local copy changes.
     */
    public void accountUpdateAvatar(String avatarDataUrl) throws ZalretoException {
        JSONObject data = new JSONObject();
        try {
            data.put("avatar", avatarDataUrl != null ? avatarDataUrl : "");
        } catch (JSONException e) {
            throw new ZalretoException("构建上传头像请求失败", -1, e);
        }
        request("account_update_avatar", token, data);
        // Mutates the shared profile object in place, so callers already holding it from
        // getCurrentUser see the new avatar.
        Models.UserProfile current = currentUser;
        if (current != null) {
            current.avatar = avatarDataUrl != null ? avatarDataUrl : "";
            currentUser = current;
        }
    }

    /**
     * Goes through request rather than requestRead, so a network failure here is not retried. The
     * "d" body is parsed whole by SyncData.fromJson.
     */
    public Models.SyncData accountViewData(String username) throws ZalretoException {
        JSONObject data = new JSONObject();
        try {
            data.put("username", username != null ? username : "");
        } catch (JSONException e) {
            throw new ZalretoException("构建查看请求失败", -1, e);
        }
        JSONObject resp = request("account_view_data", token, data);
        return Models.SyncData.fromJson(resp);
    }

    public void adminDeleteUser(long userId) throws ZalretoException {
        JSONObject data = new JSONObject();
        try {
            data.put("user_id", userId);
        } catch (JSONException e) {
            throw new ZalretoException("构建删除账户请求失败", -1, e);
        }
        request("admin_delete_user", token, data);
    }

    public void adminResetPassword(long userId, String newPassword) throws ZalretoException {
        JSONObject data = new JSONObject();
        try {
            data.put("user_id", userId);
            data.put("new_password", newPassword != null ? newPassword : "");
        } catch (JSONException e) {
            throw new ZalretoException("构建重置密码请求失败", -1, e);
        }
        request("admin_reset_password", token, data);
    }

    public void adminSetRole(long userId, String role) throws ZalretoException {
        JSONObject data = new JSONObject();
        try {
            data.put("user_id", userId);
            data.put("role", role != null ? role : "");
        } catch (JSONException e) {
            throw new ZalretoException("构建调整角色请求失败", -1, e);
        }
        request("admin_set_role", token, data);
    }

    /**
     * Sends status as a raw integer; its meaning is left to the server.
     */
    public void adminSetStatus(long userId, int status) throws ZalretoException {
        JSONObject data = new JSONObject();
        try {
            data.put("user_id", userId);
            data.put("status", status);
        } catch (JSONException e) {
            throw new ZalretoException("构建启停请求失败", -1, e);
        }
        request("admin_set_status", token, data);
    }
}
