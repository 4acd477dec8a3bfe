package app.callbacks;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.NoticesActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import app.todo.TodoNoticeStore;

public final class NoticeDeleteListener implements DialogInterface.OnClickListener {
    public final NoticesActivity activity;
    public final Models.NoticeItem notice;

    public NoticeDeleteListener(final NoticesActivity activity, final Models.NoticeItem notice) {
        this.activity = activity;
        this.notice = notice;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        final int defaultValue = NoticesActivity.defaultValue;
        final NoticesActivity activity = this.activity;
        final Models.NoticeItem notice = this.notice;
        activity.getClass();
        if (notice != null && notice.source == 2) {
            // Locally stored notices are kept under the negated notice id
            final long storedId = -notice.id;
            synchronized (TodoNoticeStore.class) {
                try {
                    final JSONArray loadNotices = TodoNoticeStore.loadNotices(activity);
                    final JSONArray jsonArray = new JSONArray();
                    // The array is rebuilt without the matching entry. Null slots are copied over
                    // unchanged, and an entry with no id reads as 0.
                    for (int i = 0; i < loadNotices.length(); ++i) {
                        final JSONObject optJSONObject = loadNotices.optJSONObject(i);
                        if (optJSONObject == null || optJSONObject.optLong("id", 0L) != storedId) {
                            jsonArray.put((Object)optJSONObject);
                        }
                    }
                    // The store is saved only when the length changed, so nothing is written when
                    // no entry matched.
                    if (jsonArray.length() != loadNotices.length()) {
                        TodoNoticeStore.saveNotices(activity, jsonArray);
                    }
                }
                catch (Throwable t) {
                    // A storage error is only logged, and the notice is still removed from the
                    // screen below.
                    Log.e("TodoNoticeStore", "remove error", t);
                }
            }
            // A dialog click runs on the UI thread, so the list, adapter and empty view can be
            // updated directly here.
            activity.items.remove(notice);
            activity.adapter.notifyDataSetChanged();
            activity.updateEmptyView();
            Toast.makeText(activity, R.string.notice_deleted, Toast.LENGTH_SHORT).show();
            NoticesActivity.refreshHome();
        }
        else if (notice.source == 1) {
            if (!activity.loadStarted) {
                activity.loadStarted = true;
                final long todoId = notice.todoId;
                final String remindAt = notice.remindAt;
                new Thread((Runnable) new NoticeDeleteTask(activity, notice, todoId, remindAt)).start();
            }
        }
        else if (!activity.loadStarted) {
            activity.loadStarted = true;
            new Thread((Runnable) new ServerNoticeDeleteTask(activity, notice)).start();
        }
    }
}
