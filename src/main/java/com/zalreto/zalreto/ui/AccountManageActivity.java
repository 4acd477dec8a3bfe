/*
 * Lets a logged-in user browse server accounts and delete them. onCreate sends users without a
 * session straight back; otherwise it sets the session token on the shared client, wires the list
 * and starts loadAccounts. loadAccounts fetches on a background thread and refills one shared list
 * on the UI thread. Tapping a row opens UserDataViewActivity for that username, while a long press
 * goes through confirmDelete to doDelete, which deletes on a background thread and reloads the
 * list afterwards.
 */
package com.zalreto.zalreto.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

public class AccountManageActivity extends Activity {

    /**
     * True while a delete request runs. confirmDelete and doDelete check it, and only doDelete's
     * final UI-thread step clears it.
     */
    private volatile boolean busy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning before setContentView leaves no views or requests for a user without a
        // session.
        if (!Session.isLoggedIn()) {
            finish();
            return;
        }
        // The token has to be on the shared client before accountList or accountDelete run.
        ZalretoClient.getInstance().setToken(Session.getToken());
        setContentView(R.layout.activity_account_manage);
        applyThemeColors();
        final ListView listView = (ListView) findViewById(R.id.lvAccounts);
        TextView empty = (TextView) findViewById(R.id.tvEmpty);
        listView.setEmptyView(empty);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // This list is shared by the adapter and both click listeners and is changed only on the
        // UI thread, so click positions index the data the adapter shows.
        final List<Models.AccountItem> items = new ArrayList<Models.AccountItem>();
        final AccountAdapter adapter = new AccountAdapter(items);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Models.AccountItem item = items.get(position);
                Intent intent = new Intent(AccountManageActivity.this, UserDataViewActivity.class);
                intent.putExtra("username", item.username);
                startActivity(intent);
            }
        });

        // Returning true consumes the long press so it does not also fire the item click.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final Models.AccountItem item = items.get(position);
                confirmDelete(item);
                return true;
            }
        });

        loadAccounts(adapter, items);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Colors are reapplied on every resume so the screen follows a theme changed elsewhere.
        applyThemeColors();
    }

    private void applyThemeColors() {
        ThemeManager.Theme theme = ThemeManager.getTheme();
        getWindow().getDecorView().setBackgroundColor(theme.primaryLight);
        ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
        if (btnBack != null) {
            btnBack.setColorFilter(theme.primary);
        }
    }

    /**
     * Gives a row a white card background with 22dp corners and a 1dp border in the theme's border
     * color, building a new drawable on each call.
     */
    private void applyItemCard(View root) {
        if (root == null) return;
        ThemeManager.Theme theme = ThemeManager.getTheme();
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(22));
        bg.setColor(0xFFFFFFFF);
        bg.setStroke(dp(1), theme.primaryBorder);
        root.setBackground(bg);
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(22) is 60.5, which rounds to 61.
     */
    private int dp(int dp) {
        return Math.round(getResources().getDisplayMetrics().density * dp);
    }

    /**
     * Fetches accounts off the main thread, then on the UI thread replaces the list contents and
     * notifies the adapter. A ZalretoException shows a toast with its message and leaves the list
     * unchanged.
     */
    private void loadAccounts(final AccountAdapter adapter, final List<Models.AccountItem> items) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Models.AccountItem> result = ZalretoClient.getInstance().accountList();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            items.clear();
                            items.addAll(result);
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch (ZalretoException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AccountManageActivity.this,
                                    getString(R.string.account_manage_load_failed, e.getMessage()),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Ignored while a delete runs. One fixed protected username, compared case-insensitively, is
     * refused with a toast. Any other account gets a confirmation dialog whose positive button
     * calls doDelete.
     */
    private void confirmDelete(final Models.AccountItem item) {
        if (busy) return;
        if (item.username != null && item.username.equalsIgnoreCase("mylan")) {
            Toast.makeText(this, R.string.account_manage_admin_protected, Toast.LENGTH_SHORT).show();
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.account_manage_delete_title)
                .setMessage(getString(R.string.account_manage_delete_confirm, item.username))
                .setNegativeButton(R.string.account_manage_delete_cancel, null)
                .setPositiveButton(R.string.account_manage_delete_confirm_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doDelete(item.username);
                    }
                })
                .show();
    }

    /**
     * Sets busy before starting the thread, so a second confirmation cannot start another delete.
     * Success or failure is reported by toast. The finally step then runs on the UI thread, clears
     * busy and reloads the list through the adapter taken from the ListView.
     */
    private void doDelete(final String username) {
        if (busy) return;
        busy = true;
        Toast.makeText(this, "注销中…", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ZalretoClient.getInstance().accountDelete(username);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AccountManageActivity.this,
                                    getString(R.string.account_manage_delete_success, username),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (ZalretoException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AccountManageActivity.this,
                                    getString(R.string.account_manage_delete_failed, e.getMessage()),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            busy = false;
                            AccountAdapter adapter = (AccountAdapter) ((ListView) findViewById(R.id.lvAccounts)).getAdapter();
                            List<Models.AccountItem> items = adapter.items;
                            loadAccounts(adapter, items);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Holds the shared account list rather than a copy, so changes made by loadAccounts appear
     * after notifyDataSetChanged.
     */
    private final class AccountAdapter extends BaseAdapter {
        private final List<Models.AccountItem> items;

        AccountAdapter(List<Models.AccountItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from the account id, which is the id passed to the click listeners.
            return items.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their old views, so every field below is set again and no data
            // from a previous account remains.
            View view = convertView;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_account, parent, false);
            }
            Models.AccountItem item = items.get(position);
            TextView tvUsername = (TextView) view.findViewById(R.id.tvAccUsername);
            TextView tvAdmin = (TextView) view.findViewById(R.id.tvAccAdmin);
            TextView tvInfo = (TextView) view.findViewById(R.id.tvAccInfo);
            tvUsername.setText(TextUtils.isEmpty(item.username) ? "-" : item.username);
            // The admin label shows only for the same fixed protected username that confirmDelete
            // refuses to delete.
            tvAdmin.setVisibility(item.username != null && item.username.equalsIgnoreCase("mylan")
                    ? View.VISIBLE : View.GONE);
            String info = buildInfo(item);
            tvInfo.setText(info.isEmpty() ? "-" : info);
            applyItemCard(view);
            return view;
        }

        /**
         * Joins the trimmed nickname, email and creation time with a middle-dot separator,
         * skipping null or empty ones. With only email and time present it gives email · time;
         * with all three empty it gives an empty string, which getView shows as a dash.
         */
        private String buildInfo(Models.AccountItem item) {
            String nickname = item.nickname == null ? "" : item.nickname.trim();
            String email = item.email == null ? "" : item.email.trim();
            String createdAt = item.createdAt == null ? "" : item.createdAt.trim();
            StringBuilder sb = new StringBuilder();
            if (!nickname.isEmpty()) sb.append(nickname);
            if (!email.isEmpty()) {
                if (sb.length() > 0) sb.append(" · ");
                sb.append(email);
            }
            if (!createdAt.isEmpty()) {
                if (sb.length() > 0) sb.append(" · ");
                sb.append(createdAt);
            }
            return sb.toString();
        }
    }
}
