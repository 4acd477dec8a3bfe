package app.todo;

import java.util.Comparator;

/**
 * 待办提醒按提醒时间降序排列的比较器
 */
public final class RemindTimeDescComparator implements Comparator {
	@Override
	public final int compare(Object o1, Object o2) {
		return Long.compare(((TodoNoticeEntry) o2).remindTime, ((TodoNoticeEntry) o1).remindTime);
	}
}
