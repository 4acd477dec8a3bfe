package com.zalreto.zalreto.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.util.Session;
import com.zalreto.zalreto.util.ThemeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 回收站页面：
 *  - 显示当前用户已删除的笔记与待办
 *  - 点击条目弹窗：恢复 / 彻底删除 / 取消
 *  - 侧滑条目露出“彻底删除”按钮（手势在 item 行内部处理）
 */
public class RecycleActivity extends Activity {

    private ListView lvRecycle;
    public TextView tvEmpty;

    /**
     * Backing list for the adapter; changed only on the UI thread, each change followed by
     * notifyDataSetChanged.
     */
    public final List<Models.RecycleItem> items = new ArrayList<>();
    public RecycleAdapter adapter;

    /**
     * Set before a restore or purge thread starts and cleared on the UI thread in both its success
     * and failure paths, so a second request made while one runs is dropped.
     */
    private volatile boolean busy;

    /**
     * Distance in pixels a finger must move sideways before SwipePurgeListener treats the gesture
     * as a swipe.
     */
    public final int touchSlop = ViewConfiguration.getTouchSlop();

    @Override
    protected void onResume() {
        super.onResume();
        applyThemeColors();
    }

    private void applyItemCard(View root) {
        if (root == null) return;
        ThemeManager.Theme th = ThemeManager.getTheme();
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(22));
        bg.setColor(Color.WHITE);
        bg.setStroke(dp(1), th.primaryBorder);
        root.setBackground(bg);
    }

    private void applyThemeColors() {
        ThemeManager.Theme th = ThemeManager.getTheme();
        getWindow().getDecorView().setBackgroundColor(th.primaryLight);
        ImageButton back = findViewById(R.id.btnBack);
        if (back != null) back.setColorFilter(th.primary);
    }

    private int dp(int dp) {
        return Math.round(getResources().getDisplayMetrics().density * dp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Session.isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        // The session token is handed to the client before the first request this page makes.
        ZalretoClient.getInstance().setToken(Session.getToken());

        setContentView(R.layout.activity_recycle);
        applyThemeColors();
        lvRecycle = findViewById(R.id.lvRecycle);
        tvEmpty = findViewById(R.id.tvEmpty);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        adapter = new RecycleAdapter();
        lvRecycle.setAdapter(adapter);
        lvRecycle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions outside items are ignored, and any shown purge button is hidden before
                // the dialog opens.
                if (position < 0 || position >= items.size()) return;
                final Models.RecycleItem item = items.get(position);
                hidePurgeForAll();
                showItemDialog(item);
            }
        });

        loadRecycle();
    }

    private void loadRecycle() {
        // The empty text stays hidden while loading and is shown only after a successful fetch
        // returns nothing; on failure the old rows stay and only a toast is shown.
        tvEmpty.setVisibility(View.GONE);
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final List<Models.RecycleItem> list = ZalretoClient.getInstance().recycleList();
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // Clearing and refilling in one UI-thread step replaces the whole list
                            // before the adapter is told.
                            items.clear();
                            items.addAll(list);
                            adapter.notifyDataSetChanged();
                            tvEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                        }
                    });
                } catch (final ZalretoException e) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(RecycleActivity.this,
                                    getString(R.string.recycle_load_failed, e.getMessage()),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Offers restore, purge or cancel; purge asks for a second confirmation instead of acting at
     * once.
     */
    public void showItemDialog(final Models.RecycleItem item) {
        String title = displayTitle(item);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(getString(R.string.recycle_restore_confirm, title));
        builder.setPositiveButton(R.string.recycle_restore, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                doRestore(item);
            }
        });
        builder.setNeutralButton(R.string.recycle_purge, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                confirmPurge(item);
            }
        });
        builder.setNegativeButton(R.string.recycle_cancel, null);
        builder.show();
    }

    private void doRestore(final Models.RecycleItem item) {
        if (busy) return;
        busy = true;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    ZalretoClient.getInstance().recycleRestore(item.kind, item.id);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(RecycleActivity.this, R.string.recycle_restore_success, Toast.LENGTH_SHORT).show();
                            // The entry is removed locally only after the server call succeeded,
                            // and the empty text is updated in case it was the last one.
                            removeItemByKey(item.kind, item.id);
                            adapter.notifyDataSetChanged();
                            tvEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                            busy = false;
                        }
                    });
                } catch (final ZalretoException e) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(RecycleActivity.this, getString(R.string.recycle_restore_failed, e.getMessage()), Toast.LENGTH_SHORT).show();
                            busy = false;
                        }
                    });
                }
            }
        }).start();
    }

    public void confirmPurge(final Models.RecycleItem item) {
        String title = displayTitle(item);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.recycle_purge);
        builder.setMessage(getString(R.string.recycle_purge_confirm, title));
        builder.setPositiveButton(R.string.recycle_purge, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                doPurge(item);
            }
        });
        builder.setNegativeButton(R.string.recycle_cancel, null);
        builder.show();
    }

    private void doPurge(final Models.RecycleItem item) {
        if (busy) return;
        busy = true;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    ZalretoClient.getInstance().recyclePurge(item.kind, item.id);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(RecycleActivity.this, R.string.recycle_purge_success, Toast.LENGTH_SHORT).show();
                            removeItemByKey(item.kind, item.id);
                            adapter.notifyDataSetChanged();
                            tvEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                            busy = false;
                        }
                    });
                } catch (final ZalretoException e) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(RecycleActivity.this, getString(R.string.recycle_purge_failed, e.getMessage()), Toast.LENGTH_SHORT).show();
                            busy = false;
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Removes at most one entry, the last whose id and kind both match; an entry of another kind
     * with the same id stays.
     */
    private void removeItemByKey(String kind, long id) {
        for (int i = items.size() - 1; i >= 0; i--) {
            Models.RecycleItem item = items.get(i);
            if (item != null && item.id == id && Objects.equals(item.kind, kind)) {
                items.remove(i);
                return;
            }
        }
    }

    /**
     * Hides the purge button in each row currently attached to the list; rows off screen are reset
     * when getView binds them again.
     */
    public void hidePurgeForAll() {
        for (int i = 0; i < lvRecycle.getChildCount(); i++) {
            View row = lvRecycle.getChildAt(i);
            Button btn = row == null ? null : row.findViewById(R.id.btnPurge);
            if (btn != null) btn.setVisibility(View.GONE);
        }
    }

    /**
     * A null or blank title is replaced by a placeholder chosen by kind, one for notes and another
     * for all other kinds.
     */
    public String displayTitle(Models.RecycleItem item) {
        String title = item.title;
        if (title == null || title.trim().isEmpty()) {
            return "note".equals(item.kind) ? "(无标题笔记)" : "(待办)";
        }
        return title;
    }

    /**
     * Notes show trimmed content, a placeholder when it is empty, and the first 60 characters plus
     * an ellipsis when longer, so content of 75 characters becomes 61. Other kinds show their done
     * state instead.
     */
    private String summaryOf(Models.RecycleItem item) {
        if ("note".equals(item.kind)) {
            String content = item.content == null ? "" : item.content.trim();
            if (content.isEmpty()) return "（空内容）";
            if (content.length() > 60) return content.substring(0, 60) + "…";
            return content;
        }
        return item.done ? "已完成" : "未完成";
    }

    private int getColorCompat(int resId) {
        return getColor(resId);
    }

    public class RecycleAdapter extends BaseAdapter {
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int position) { return items.get(position); }
        @Override public long getItemId(int position) { return items.get(position).id; }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder h;
            // A fresh row gets its holder and swipe listener once; recycled rows reuse both
            // through the tag, so the listener stays tied to that holder whatever item the row
            // shows.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_recycle, parent, false);
                h = new ViewHolder();
                h.root = convertView.findViewById(R.id.rowRoot);
                h.tvKind = convertView.findViewById(R.id.tvKind);
                h.tvDeletedAt = convertView.findViewById(R.id.tvDeletedAt);
                h.tvTitle = convertView.findViewById(R.id.tvTitle);
                h.tvSummary = convertView.findViewById(R.id.tvSummary);
                h.btnPurge = convertView.findViewById(R.id.btnPurge);
                convertView.setTag(h);

                // 侧滑露出彻底删除按钮（用触摸事件模拟）
                h.root.setOnTouchListener(new SwipePurgeListener(h));
            } else {
                h = (ViewHolder) convertView.getTag();
            }

            final Models.RecycleItem item = items.get(position);

            boolean isNote = "note".equals(item.kind);
            h.tvKind.setText(getString(isNote ? R.string.recycle_type_note : R.string.recycle_type_todo));
            ThemeManager.Theme th = ThemeManager.getTheme();
            // Notes take the primary theme color and all other kinds the pressed color.
            h.tvKind.setTextColor(isNote ? th.primary : th.primaryPressed);
            h.tvDeletedAt.setText(item.deletedAt == null ? "" : item.deletedAt);
            h.tvTitle.setText(displayTitle(item));
            h.tvSummary.setText(summaryOf(item));
            // The purge button is hidden on each bind because the row may be recycled from one
            // whose button was shown.
            h.btnPurge.setVisibility(View.GONE);

            // Click listeners are set again on each bind so they act on the item now at this
            // position, not one the recycled row showed earlier.
            h.btnPurge.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    confirmPurge(item);
                }
            });

            h.root.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    showItemDialog(item);
                }
            });

            // The card background is rebuilt on each bind, so rows pick up the current theme.
            applyItemCard(h.root);
            return convertView;
        }
    }

    /**
     * Cached child views of one row, stored as the row's tag so getView looks them up only when it
     * inflates.
     */
    private static class ViewHolder {
        View root;
        TextView tvKind;
        TextView tvDeletedAt;
        TextView tvTitle;
        TextView tvSummary;
        Button btnPurge;
    }

    /**
     * 自实现侧滑：
     *  - 左划露出彻底删除按钮
     *  - 右划隐藏
     *  - 与垂直滚动共存
     */
    private class SwipePurgeListener implements View.OnTouchListener {
        /**
         * Holder of the row this listener was attached to; its purge button is the one shown or
         * hidden.
         */
        private final ViewHolder h;
        private float downX;
        private float downY;
        /**
         * Previous raw x, used to find the direction of each move step apart from the total
         * distance.
         */
        private float lastX;
        private boolean tracking;

        SwipePurgeListener(ViewHolder holder) {
            this.h = holder;
        }

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getRawX();
                    downY = ev.getRawY();
                    lastX = downX;
                    tracking = false;
                    // Returning false lets the row's own touch handling take the down; the row is
                    // clickable through the click listener set in getView, so later moves still
                    // reach this listener.
                    return false;

                case MotionEvent.ACTION_MOVE:
                    float dx = ev.getRawX() - downX;
                    float dy = ev.getRawY() - downY;
                    if (!tracking) {
                        // A move becomes a swipe only once horizontal travel exceeds touchSlop and
                        // is over 1.5 times the vertical travel. With a slop of 8, dx -20 and dy
                        // 10 gives 20 > 8 and 20 > 15, so it tracks; dy 14 gives 20 > 21, false,
                        // and the move is not consumed.
                        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                            tracking = true;
                        }
                    }
                    if (tracking) {
                        // Direction comes from the step since the last move, not the total: a
                        // leftward step shows this row's button after hiding those of other
                        // attached rows, and a rightward step hides it.
                        float step = ev.getRawX() - lastX;
                        lastX = ev.getRawX();
                        if (step < 0) {
                            hidePurgeForAll();
                            h.btnPurge.setVisibility(View.VISIBLE);
                            h.btnPurge.bringToFront();
                        } else if (step > 0) {
                            h.btnPurge.setVisibility(View.GONE);
                        }
                        // Consuming the move keeps the row from handling the swipe as part of a
                        // press.
                        return true;
                    }
                    return false;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // After a swipe the view gets a cancel instead of the up, so it drops its
                    // pressed state and recognises no click.
                    if (tracking) ev.setAction(MotionEvent.ACTION_CANCEL);
                    // Tracking resets so the next gesture starts undecided; false lets the row
                    // finish its own handling of the up or cancel.
                    tracking = false;
                    return false;

                default:
                    return false;
            }
        }
    }
}
