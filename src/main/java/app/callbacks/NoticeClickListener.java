package app.callbacks;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.theme.SessionManager;
import app.todo.TodoNoticeStore;
import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.NoticesActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NoticeClickListener implements View.OnClickListener {
    public final NoticeListAdapter adapter;
    public final Models.NoticeItem item;


    public NoticeClickListener(NoticeListAdapter adapter, Models.NoticeItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        NoticesActivity activity = adapter.activity;
        Models.NoticeItem item = this.item;
        int requestCode = NoticesActivity.defaultValue;
        StringBuilder message = new StringBuilder();
        message.append(item.content).append("\n\n");
        // The audience badge appears only for source 0 notices, and then only for admins or for
        // notices with a target user. targetUserId 0 or less means all users. For example, an
        // admin sees the all-users badge on targetUserId 0, while a normal user sees no badge.
        if (item.source == 0 && (SessionManager.isAdmin() || item.targetUserId > 0L)) {
            message.append(activity.getString(item.targetUserId <= 0L ? R.string.notice_target_badge_all : R.string.notice_target_badge_user)).append(" \u00B7 ");
        }
        message.append(item.createdAt);
        new AlertDialog.Builder(activity)
                .setTitle(item.title)
                .setMessage(message.toString())
                .setPositiveButton(R.string.common_ok, null)
                .show();
        if (!item.isRead) {
            if (item.source == 1) {
                // loadStarted is set before the thread starts, so repeated taps start no duplicate
                // read tasks while it stays true.
                if (!activity.loadStarted) {
                    activity.loadStarted = true;
                    new Thread(new TodoNoticeReadTask(activity, item)).start();
                }
            } else if (item.source == 2) {
                long noteId = item.localRefId;
                // Locking on the store class makes the load, modify and save steps exclusive with
                // other code that locks the same class. Every matching unread entry is flipped,
                // and the store is saved only if something changed. Errors are only logged, and
                // the in-memory item is still marked read.
                synchronized (TodoNoticeStore.class) {
                    try {
                        JSONArray arr = TodoNoticeStore.loadNotices(activity);
                        int idx = 0;
                        boolean changed = false;
                        while (idx < arr.length()) {
                            JSONObject note = arr.optJSONObject(idx);
                            if (note != null && note.optLong("id", 0L) == noteId && !note.optBoolean("read", false)) {
                                note.put("read", true);
                                changed = true;
                            }
                            idx++;
                        }
                        if (changed) {
                            TodoNoticeStore.saveNotices(activity, arr);
                        }
                    } catch (Throwable e) {
                        Log.e("TodoNoticeStore", "markRead error", e);
                    }
                }
                item.isRead = true;
                activity.adapter.notifyDataSetChanged();
                Toast.makeText(activity, R.string.todo_notice_marked_read, Toast.LENGTH_SHORT).show();
                NoticesActivity.refreshHome();
            } else if (!activity.loadStarted) {
                activity.loadStarted = true;
                new Thread(new NoticeReadTask(activity, item)).start();
            }
        }
    }
}
