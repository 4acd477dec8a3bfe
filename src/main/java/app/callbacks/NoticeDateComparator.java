/*
 * Compares createdAt strings in reverse lexicographic order, so between "b" and "a" the item with
 * "b" sorts first.
 */
package app.callbacks;

import android.text.TextUtils;

import com.zalreto.zalreto.net.Models;

import java.util.Comparator;

/** Orders notices newest first, with notices lacking a creation time last. */
public final class NoticeDateComparator implements Comparator {
    @Override
    public final int compare(final Object o, final Object o2) {
        final Models.NoticeItem item = (Models.NoticeItem)o;
        final Models.NoticeItem other = (Models.NoticeItem)o2;
        // The empty checks run before compareTo, so a null createdAt never reaches it. An empty
        // left item is ranked after the other, and two empty items are equal.
        if (TextUtils.isEmpty(item.createdAt)) {
            return TextUtils.isEmpty(other.createdAt) ? 0 : 1;
        }
        if (TextUtils.isEmpty(other.createdAt)) {
            return -1;
        }
        return other.createdAt.compareTo(item.createdAt);
    }
}
