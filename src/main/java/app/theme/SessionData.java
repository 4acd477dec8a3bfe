/*
 * Holds one user's session fields, set once by the constructor. Nothing here checks them, so null
 * or empty values pass through unchanged.
 */
package app.theme;

/** 登录会话数据容器，保存当前登录用户信息。 */
public final class SessionData {
    public final String username;
    public final String nickname;
    public final String role;
    public final String token;
    public final String status;
    /** 用户头像 URL。*/
    public final String avatarUrl;
    public SessionData(String username, String nickname, String role, String token, String status, String avatarUrl) {
        this.username = username;
        this.nickname = nickname;
        this.role = role;
        this.token = token;
        this.status = status;
        this.avatarUrl = avatarUrl;
    }
}
