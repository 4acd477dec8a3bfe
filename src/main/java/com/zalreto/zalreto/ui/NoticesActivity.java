package com.zalreto.zalreto.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.reminder.TodoNoticeStore;
import com.zalreto.zalreto.util.Session;
import com.zalreto.zalreto.util.ThemeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * The activity and its inner adapter share `notices`; the list is only changed on the UI thread,
 * inside runOnUiThread callbacks or click handlers.
 */
public class NoticesActivity extends Activity {

    private ListView lvNotices;
    private TextView tvEmpty;
    public NoticeAdapter adapter;
    /**
     * Holds the merged rows, sorted with the largest createdAt first. Each row's `source` tells
     * where it came from: 0 is a server notice, 1 is a server to-do reminder and 2 is a local
     * unsynced reminder.
     */
    private final List<Models.NoticeItem> notices = new ArrayList<>();
    /**
     * Set on the UI thread before a worker starts, and cleared by a runnable posted from that
     * worker's finally block. The clear is queued after the success or error runnable, so the list
     * update lands before another action can start. It is volatile because worker threads are
     * started right after it is set.
     */
    private volatile boolean busy;

    /**
     * Applies the theme again on every return to the foreground, so colors follow whatever theme
     * ThemeManager holds at that moment.
     */
    @Override
    protected void onResume() {
        super.onResume();
        applyThemeColors();
    }

    /**
     * Builds a fresh white rounded-rectangle background with a 1dp border in the theme's
     * primaryBorder color. getView calls it for each row, so recycled rows also pick up the
     * current theme.
     */
    private void applyItemCard(View view) {
        if (view == null)
            return;
        ThemeManager.Theme th = ThemeManager.getTheme();
        GradientDrawable card = new GradientDrawable();
        card.setShape(GradientDrawable.RECTANGLE);
        card.setCornerRadius(dp(22));
        card.setColor(Color.WHITE);
        card.setStroke(dp(1), th.primaryBorder);
        view.setBackground(card);
    }

    /**
     * Both views are null-checked, so this is harmless if it runs before setContentView; the call
     * from onResume after onCreate finds them.
     */
    private void applyThemeColors() {
        ThemeManager.Theme th = ThemeManager.getTheme();
        getWindow().getDecorView().setBackgroundColor(th.primaryLight);
        ImageButton btnBack = findViewById(R.id.btnBack);
        if (btnBack != null) {
            btnBack.setColorFilter(th.primary);
        }
        TextView tvReadAll = findViewById(R.id.tvReadAll);
        if (tvReadAll != null)
            tvReadAll.setTextColor(th.primary);
    }

    /**
     * Converts dp to whole pixels, rounding to the nearest. For example, at density 2.0 dp(22)
     * returns 44, and at density 1.5 dp(1) rounds 1.5 up to 2.
     */
    private int dp(int dp) {
        return Math.round(getResources().getDisplayMetrics().density * dp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session, the activity sends the user to MainActivity and returns before any
        // layout or network call.
        if (!Session.isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        // The token must be on the shared client before loadNotices issues its first request.
        ZalretoClient.getInstance().setToken(Session.getToken());
        setContentView(R.layout.activity_notices);
        applyThemeColors();
        lvNotices = findViewById(R.id.lvNotices);
        tvEmpty = findViewById(R.id.tvEmpty);
        adapter = new NoticeAdapter();
        lvNotices.setAdapter(adapter);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tvReadAll).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                readAll();
            }
        });
        // The list starts empty; rows appear only once the background load posts its merge.
        loadNotices();
    }

    /**
     * Admin status comes only from a case-insensitive match of the session username against the
     * literal "siteadmin". Admins get target badges on every server notice and can delete server
     * notices.
     */
    private boolean isAdmin() {
        return "siteadmin".equalsIgnoreCase(Session.getUsername());
    }

    /**
     * A call made while another action is running returns without doing anything, so the list is
     * not reloaded in that case.
     */
    private void loadNotices() {
        if (busy)
            return;
        busy = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // If noticeList throws, control jumps to the catch, and both the reminders
                    // fetch and the merge are skipped; the list keeps its previous rows.
                    final List<Models.NoticeItem> items = ZalretoClient.getInstance().noticeList();
                    // Reminder fetch failures are absorbed in fetchServerTodoNotices, so a failing
                    // reminder endpoint still lets server notices appear.
                    final List<Models.TodoNoticeItem> todoItems = fetchServerTodoNotices();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mergeNotices(items, todoItems);
                            adapter.notifyDataSetChanged();
                            updateEmpty();
                        }
                    });
                } catch (final ZalretoException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(NoticesActivity.this,
                                    getString(R.string.notice_list_load_failed, e.getMessage()), Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                } finally {
                    // Runs on success and failure alike, so `busy` is always released.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            busy = false;
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Turns a ZalretoException into an empty list, so reminders simply drop out of the merge
     * instead of failing the load.
     */
    private List<Models.TodoNoticeItem> fetchServerTodoNotices() {
        try {
            return ZalretoClient.getInstance().todoNoticeList();
        } catch (ZalretoException e) {
            return new ArrayList<>();
        }
    }

    private void mergeNotices(List<Models.NoticeItem> serverNotices, List<Models.TodoNoticeItem> todoItems) {
        notices.clear();
        List<Models.NoticeItem> merged = new ArrayList<>();
        if (serverNotices != null) {
            for (Models.NoticeItem item : serverNotices) {
                // The server object is tagged in place, so later checks on `source` identify it as
                // a server notice.
                item.source = 0;
                merged.add(item);
            }
        }
        if (todoItems != null) {
            for (final Models.TodoNoticeItem todo : todoItems) {
                Models.NoticeItem notice = new Models.NoticeItem();
                notice.source = 1;
                notice.id = todo.id;
                notice.todoId = todo.todoId;
                notice.remindAt = todo.remindAt;
                notice.title = getString(R.string.todo_notice_title);
                notice.content = getString(R.string.todo_notice_content, todo.text, todo.remindAt);
                notice.createdAt = todo.triggeredAt;
                notice.isRead = todo.read;
                merged.add(notice);
            }
        }
        // Local, not yet synced reminders get negative ids so they never clash with server ids
        for (TodoNoticeStore.Entry local : TodoNoticeStore.getUnsynced(this)) {
            Models.NoticeItem notice = new Models.NoticeItem();
            notice.source = 2;
            notice.id = -local.id;
            notice.todoId = local.todoId;
            notice.localRefId = local.id;
            notice.remindAt = local.remindAt;
            notice.title = getString(R.string.todo_notice_title);
            notice.content = getString(R.string.todo_notice_content, local.text, local.remindAt);
            notice.createdAt = TodoNoticeStore.formatTriggeredAt(local.triggeredAt);
            notice.isRead = local.read;
            merged.add(notice);
        }
        // Sorts by plain string comparison of createdAt, largest first. For example, "B" comes
        // before "A". Rows with a null or empty createdAt go to the end, and two such rows compare
        // equal.
        Collections.sort(merged, new Comparator<Models.NoticeItem>() {
            @Override
            public int compare(Models.NoticeItem a, Models.NoticeItem b) {
                if (TextUtils.isEmpty(a.createdAt))
                    return TextUtils.isEmpty(b.createdAt) ? 0 : 1;
                if (TextUtils.isEmpty(b.createdAt))
                    return -1;
                return b.createdAt.compareTo(a.createdAt);
            }
        });
        // The sort is done on a separate list, and `notices` is filled only once the sort is
        // finished.
        notices.addAll(merged);
    }

    private boolean isLocalTodoNotice(Models.NoticeItem item) {
        return item != null && item.source == 2;
    }

    /**
     * Updates the home badge only when a HomeActivity instance exists and is neither finishing nor
     * destroyed; otherwise it does nothing.
     */
    private void refreshHomeBadge() {
        HomeActivity home = HomeActivity.getInstance();
        if (home != null && !home.isFinishing() && !home.isDestroyed()) {
            home.refreshNoticeBadge();
        }
    }

    /**
     * Called after loads and deletes, the only actions that change the row count; marking rows
     * read leaves visibility alone.
     */
    private void updateEmpty() {
        tvEmpty.setVisibility(notices.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Deletion always needs this confirmation; the row's source decides the actual path in
     * deleteNotice.
     */
    private void confirmDelete(final Models.NoticeItem item) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.notice_list_title)
                .setMessage(R.string.notice_delete_confirm)
                .setPositiveButton(R.string.home_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteNotice(item);
                    }
                })
                .setNegativeButton(R.string.account_manage_delete_cancel, null)
                .show();
    }

    /**
     * Reads straight from the activity's `notices` list, so every change must be followed by
     * notifyDataSetChanged on the UI thread.
     */
    public class NoticeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return notices.size();
        }

        @Override
        public Object getItem(int position) {
            return notices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Local reminder rows report negative ids here, as set in mergeNotices.
            return notices.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused as they are. Every field and listener below is set on both
            // branches, so a row never keeps state from the notice it showed before.
            if (convertView == null) {
                convertView = View.inflate(NoticesActivity.this, R.layout.item_notice, null);
            }
            final Models.NoticeItem notice = notices.get(position);
            TextView tvTitle = (TextView) convertView.findViewById(R.id.tvNoticeTitle);
            TextView tvTime = (TextView) convertView.findViewById(R.id.tvNoticeTime);
            TextView tvContent = (TextView) convertView.findViewById(R.id.tvNoticeContent);
            TextView tvBadge = (TextView) convertView.findViewById(R.id.tvNoticeBadge);
            View dot = convertView.findViewById(R.id.dotUnread);
            tvTitle.setText(notice.title);
            tvTime.setText(notice.createdAt);
            tvContent.setText(notice.content);
            // Unread rows show the dot in the theme color and a bold black title; read rows hide
            // the dot and use a normal dark-gray title.
            if (!notice.isRead) {
                dot.setVisibility(View.VISIBLE);
                dot.setBackgroundColor(ThemeManager.getTheme().primary);
                tvTitle.setTextColor(getResources().getColor(R.color.black));
                tvTitle.setTypeface(null, android.graphics.Typeface.BOLD);
            } else {
                dot.setVisibility(View.GONE);
                tvTitle.setTextColor(getResources().getColor(R.color.gray_dark));
                tvTitle.setTypeface(null, android.graphics.Typeface.NORMAL);
            }
            // Only server notices can show a badge, and only for admins or for notices with a
            // positive targetUserId. A targetUserId of zero or less shows the all-users text; a
            // positive one shows the single-user text.
            if (notice.source == 0 && (isAdmin() || notice.targetUserId > 0)) {
                tvBadge.setVisibility(View.VISIBLE);
                tvBadge.setText(notice.targetUserId <= 0
                        ? getString(R.string.notice_target_badge_all)
                        : getString(R.string.notice_target_badge_user));
            } else {
                tvBadge.setVisibility(View.GONE);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDetail(notice);
                }
            });
            // Only admins can delete server notices, while any user can delete reminders. For a
            // non-admin, a long press on a server notice does nothing.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    if (isAdmin() || notice.source == 1 || notice.source == 2) {
                        confirmDelete(notice);
                    }
                    // Returns true even when no dialog opens, which consumes the long press so the
                    // click listener does not also open the detail dialog.
                    return true;
                }
            });
            applyItemCard(convertView);
            return convertView;
        }
    }

    /**
     * The message is the content, then a blank line, then the same target label that getView's
     * badge uses (for server notices only), then createdAt. An unread notice is marked read right
     * after the dialog opens.
     */
    private void showDetail(final Models.NoticeItem notice) {
        StringBuilder msg = new StringBuilder();
        msg.append(notice.content).append("\n\n");
        if (notice.source == 0 && (isAdmin() || notice.targetUserId > 0)) {
            msg.append(notice.targetUserId <= 0
                    ? getString(R.string.notice_target_badge_all)
                    : getString(R.string.notice_target_badge_user));
            msg.append(" · ");
        }
        msg.append(notice.createdAt);
        new AlertDialog.Builder(this)
                .setTitle(notice.title)
                .setMessage(msg.toString())
                .setPositiveButton(R.string.common_ok, null)
                .show();
        // Each source has its own read path: server reminders through markTodoRead, local
        // reminders straight in the store, and server notices through markRead.
        if (!notice.isRead) {
            if (notice.source == 1) {
                markTodoRead(notice);
            } else if (notice.source == 2) {
                // A local reminder has no server side, so it is marked read at once on the UI
                // thread and ignores the `busy` flag.
                TodoNoticeStore.markRead(this, notice.localRefId);
                notice.isRead = true;
                adapter.notifyDataSetChanged();
                Toast.makeText(this, R.string.todo_notice_marked_read, Toast.LENGTH_SHORT).show();
                refreshHomeBadge();
            } else {
                markRead(notice);
            }
        }
    }

    /**
     * Marks a server notice read on the server first; the row flips to read only after the call
     * succeeds. If another action is running, the tap is dropped and the notice stays unread until
     * it is opened again.
     */
    private void markRead(final Models.NoticeItem notice) {
        if (busy)
            return;
        busy = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    ZalretoClient.getInstance().noticeRead(notice.id);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            notice.isRead = true;
                            adapter.notifyDataSetChanged();
                            Toast.makeText(NoticesActivity.this, R.string.notice_marked_read, Toast.LENGTH_SHORT)
                                    .show();
                            refreshHomeBadge();
                        }
                    });
                } catch (final ZalretoException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(NoticesActivity.this,
                                    getString(R.string.notice_list_load_failed, e.getMessage()), Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                } finally {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            busy = false;
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Marks a server reminder read on the server by its reminder id. On success, it also marks the
     * matching local store entry read.
     */
    private void markTodoRead(final Models.NoticeItem notice) {
        if (busy)
            return;
        busy = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    ZalretoClient.getInstance().todoNoticeRead(notice.id);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            notice.isRead = true;
                            TodoNoticeStore.markReadByTodoRemind(NoticesActivity.this, notice.todoId, notice.remindAt);
                            adapter.notifyDataSetChanged();
                            Toast.makeText(NoticesActivity.this, R.string.todo_notice_marked_read, Toast.LENGTH_SHORT)
                                    .show();
                            refreshHomeBadge();
                        }
                    });
                } catch (final ZalretoException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(NoticesActivity.this,
                                    getString(R.string.notice_list_load_failed, e.getMessage()), Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                } finally {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            busy = false;
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Marks everything read on the server, and then the local rows and store only if both server
     * calls succeed.
     */
    private void readAll() {
        if (busy)
            return;
        busy = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Notices are done first. If this call throws, the reminder call is never
                    // made; if only the reminder call throws, the notices stay read on the server
                    // while the list is left unchanged.
                    ZalretoClient.getInstance().noticeReadAll();
                    ZalretoClient.getInstance().todoNoticeReadAll();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            applyReadAllLocal();
                        }
                    });
                } catch (final ZalretoException e) {
                    // On failure the list and local store stay as they are and only the error shows.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(NoticesActivity.this,
                                    getString(R.string.notice_list_load_failed, e.getMessage()), Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                } finally {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            busy = false;
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Marks every row read, including local source-2 rows, and marks the whole local store read to
     * match.
     */
    private void applyReadAllLocal() {
        TodoNoticeStore.markAllRead(NoticesActivity.this);
        for (Models.NoticeItem item : notices)
            item.isRead = true;
        adapter.notifyDataSetChanged();
        Toast.makeText(NoticesActivity.this, R.string.notice_read_all_done, Toast.LENGTH_SHORT).show();
        refreshHomeBadge();
    }

    private void deleteNotice(final Models.NoticeItem item) {
        if (isLocalTodoNotice(item)) {
            // Negating the row id recovers the store id, so -(-7) removes store entry 7.
            TodoNoticeStore.remove(this, -item.id);
            notices.remove(item);
            adapter.notifyDataSetChanged();
            updateEmpty();
            Toast.makeText(NoticesActivity.this, R.string.notice_deleted, Toast.LENGTH_SHORT).show();
            refreshHomeBadge();
        } else if (item.source == 1) {
            if (busy)
                return;
            busy = true;
            final long todoId = item.todoId;
            final String remindAt = item.remindAt;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        ZalretoClient.getInstance().todoNoticeDelete(item.id);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                TodoNoticeStore.removeByTodoRemind(NoticesActivity.this, todoId, remindAt);
                                notices.remove(item);
                                adapter.notifyDataSetChanged();
                                updateEmpty();
                                Toast.makeText(NoticesActivity.this, R.string.notice_deleted, Toast.LENGTH_SHORT)
                                        .show();
                                refreshHomeBadge();
                            }
                        });
                    } catch (final ZalretoException e) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(NoticesActivity.this,
                                        getString(R.string.notice_delete_failed, e.getMessage()), Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    } finally {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                busy = false;
                            }
                        });
                    }
                }
            }).start();
        } else {
            // Server notices have no local store copy, so success only removes the row. A failure
            // leaves the row in place and shows the delete error.
            if (busy)
                return;
            busy = true;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        ZalretoClient.getInstance().noticeDelete(item.id);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(NoticesActivity.this, R.string.notice_deleted, Toast.LENGTH_SHORT)
                                        .show();
                                notices.remove(item);
                                adapter.notifyDataSetChanged();
                                updateEmpty();
                                refreshHomeBadge();
                            }
                        });
                    } catch (final ZalretoException e) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(NoticesActivity.this,
                                        getString(R.string.notice_delete_failed, e.getMessage()), Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    } finally {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                busy = false;
                            }
                        });
                    }
                }
            }).start();
        }
    }
}
