/*
 * Mutable record of one locally stored reminder; a serverId above zero marks it as uploaded.
 */
package app.todo;

/**
 * 待办后台提醒条目数据模型。
 */
public final class TodoNoticeEntry {
	public long localId;
	public long todoId;
	public String title;
	public String content;
	public long remindTime;
	public boolean active;
	public long serverId; // 服务器返回的提醒ID
}
