package com.zalreto.zalreto.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.reminder.TodoNoticeStore;
import com.zalreto.zalreto.reminder.TodoReminderReceiver;
import com.zalreto.zalreto.update.UpdateVerifier;
import com.zalreto.zalreto.util.ProfilePrefs;
import com.zalreto.zalreto.util.Session;
import com.zalreto.zalreto.util.ThemeManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * 主界面：笔记列表、待办列表、写笔记页、个人资料页四个页面，由底部导航切换。
 *  - 顶栏搜索：待办页过滤待办文本，其余页过滤笔记标题 + 正文
 *  - 待办项可点圆圈切换完成状态、长按删除；点文字看详情
 *  - 个人资料页点头像从系统相册选图换头像（需授权）
 */
public class HomeActivity extends Activity {

    private static final int REQ_PICK_IMAGE = 1001;
    private static final String UPDATE_URL = "https://updates.example/uploads/app-2.2.87.apk";

    private TextView tvNotesEmpty, tvTodosEmpty, tvSaveError;
    private ImageView tabNotesIcon, tabTodosIcon, tabProfileIcon;
    private TextView tabTodoBadge;
    private TextView tvNotesTabText, tvTodosTabText, tvSettingsTabText;
    private TextView tabNotesEmoji, tabTodosEmoji, tabSettingsEmoji;
    private TextView tvTopDecoLeft, tvTopDecoMid, tvTopMascot;

    private View pageNotes, pageTodos, pageNew, pageProfile;
    private Button tabNotes, tabTodos, tabProfile;
    private ImageView fabAddNote, fabAddTodo;
    private View todoInputRow;
    private ImageButton btnTodoClock, btnNoteLock;
    private ImageView ivDecorTop, ivDecorSunflower, ivDecorBottom;
    private View searchBar;
    private EditText etSearch;
    private EditText etNewTodo;
    private EditText etNoteTitle, etNoteContent;

    private ListView lvNotes, lvTodos;
    private NoteAdapter noteAdapter;
    public TodoAdapter todoAdapter;
    private SwipeRefreshLayout srlNotes, srlTodos;

    private final List<Models.NoteItem> notes = new ArrayList<>();
    private final List<Models.TodoItem> todos = new ArrayList<>();
    // 搜索后真正展示的子集（空搜索 == 全部），不动 notes/todos 的本体
    private final List<Models.NoteItem> shownNotes = new ArrayList<>();
    private final List<Models.TodoItem> shownTodos = new ArrayList<>();
    private boolean noteReadOnly = false;
    private int noteTitleInputType = InputType.TYPE_CLASS_TEXT, noteContentInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
    private int noteTitleImeOptions = EditorInfo.IME_ACTION_NEXT, noteContentImeOptions = EditorInfo.IME_ACTION_NONE;
    /** 当前两个搜索框的内容（切页时作为预填关键词） */
    private String noteKeyword = "", todoKeyword = "";

    // 编辑模式：>=0 表示正在编辑该笔记；-1 表示"写笔记"新建
    private long editingNoteId = -1;
    private String savedSignature = "";

    private static final int PAGE_NOTES = 0;
    private static final int PAGE_TODOS = 1;
    private static final int PAGE_NEW = 2;
    private static final int PAGE_PROFILE = 3;
    private static final String EXTRA_TARGET_PAGE = "target_page";

    private boolean mForeground = false;

    private static final String TODO_REMINDER_CHANNEL = "todo_reminder";
    private static final String PREFS_TODO_REPEAT = "todo_repeat";
    private static final String PREFS_TODO_REMIND = "todo_remind";
    private static final String KEY_REMINDED_IDS = "reminded_ids";
    private static final int REQ_NOTIFICATION_PERMISSION = 1001;
    private static final int REQ_STORAGE_PERM = 2001;
    private static final java.util.Comparator<Models.TodoItem> TODO_DONE_COMPARATOR = new java.util.Comparator<Models.TodoItem>() {
        @Override
        public int compare(Models.TodoItem a, Models.TodoItem b) {
            return Boolean.compare(a.done, b.done);
        }
    };

    private android.content.SharedPreferences mRepeatPrefs;
    private android.content.SharedPreferences mRemindPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        if (!Session.isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        try {
        // 初始化失败时记录错误并回退到登录页
        com.zalreto.zalreto.net.ZalretoClient.getInstance().setToken(Session.getToken());

        setContentView(R.layout.activity_home);
        mReminderHandler = new Handler(Looper.getMainLooper());
        mReminderRunnable = new Runnable() {
            @Override public void run() {
                checkTodoReminders();
                rescheduleReminderCheck();
            }
        };
        requestNotificationPermissionIfNeeded();

        pageNotes = findViewById(R.id.pageNotes);
        pageTodos = findViewById(R.id.pageTodos);
        pageNew = findViewById(R.id.pageNew);
        tvNotesEmpty = findViewById(R.id.tvNotesEmpty);
        tvTodosEmpty = findViewById(R.id.tvTodosEmpty);
        tvSaveError = findViewById(R.id.tvSaveError);
        tabNotes = findViewById(R.id.tabNotes);
        tabTodos = findViewById(R.id.tabTodos);
        tabProfile = findViewById(R.id.tabSettings);
        tabNotesIcon = findViewById(R.id.tabNotesIcon);
        tabTodosIcon = findViewById(R.id.tabTodosIcon);
        tabTodoBadge = findViewById(R.id.tabTodoBadge);
        tvNotesTabText = findViewById(R.id.tvNotesTabText);
        tvTodosTabText = findViewById(R.id.tvTodosTabText);
        tabProfileIcon = findViewById(R.id.tabSettingsIcon);
        tvSettingsTabText = findViewById(R.id.tvSettingsTabText);
        tabNotesEmoji = findViewById(R.id.tabNotesEmoji);
        tabTodosEmoji = findViewById(R.id.tabTodosEmoji);
        tabSettingsEmoji = findViewById(R.id.tabSettingsEmoji);
        tvTopDecoLeft = findViewById(R.id.tvTopDecoLeft);
        tvTopDecoMid = findViewById(R.id.tvTopDecoMid);
        tvTopMascot = findViewById(R.id.tvTopMascot);
        pageProfile = findViewById(R.id.pageProfile);
        fabAddNote = findViewById(R.id.fabAddNote);
        fabAddTodo = findViewById(R.id.fabAddTodo);
        todoInputRow = findViewById(R.id.todoInputRow);
        btnTodoClock = findViewById(R.id.btnTodoClock);
        ivDecorTop = findViewById(R.id.ivDecorTop);
        ivDecorSunflower = findViewById(R.id.ivDecorSunflower);
        ivDecorBottom = findViewById(R.id.ivDecorBottom);
        searchBar = findViewById(R.id.searchBar);
        etSearch = findViewById(R.id.etSearch);
        etNewTodo = findViewById(R.id.etNewTodo);
        etNoteTitle = findViewById(R.id.etNoteTitle);
        etNoteContent = findViewById(R.id.etNoteContent);
        btnNoteLock = findViewById(R.id.btnNoteLock);
        noteTitleInputType = etNoteTitle.getInputType();
        noteContentInputType = etNoteContent.getInputType();
        noteTitleImeOptions = etNoteTitle.getImeOptions();
        noteContentImeOptions = etNoteContent.getImeOptions();
        if (btnNoteLock != null) {
            btnNoteLock.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    toggleNoteReadOnly();
                }
            });
        }

        lvNotes = findViewById(R.id.lvNotes);
        lvTodos = findViewById(R.id.lvTodos);

        noteAdapter = new NoteAdapter();
        todoAdapter = new TodoAdapter();
        lvNotes.setAdapter(noteAdapter);
        lvTodos.setAdapter(todoAdapter);

        // 下拉刷新：松手触发同步
        srlNotes = findViewById(R.id.srlNotes);
        srlTodos = findViewById(R.id.srlTodos);
        setupSwipeRefresh(srlNotes);
        setupSwipeRefresh(srlTodos);

        tabNotes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showPage(PAGE_NOTES); }
        });
        tabTodos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showPage(PAGE_TODOS); }
        });
        fabAddNote.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 点 + 前先自动保存草稿
                if (hasDraftContent()) autoSaveDraftIfNeeded();
                showPage(PAGE_NEW);
                resetNewForm();
            }
        });
        tabProfile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showPage(PAGE_PROFILE); }
        });
        updateNickname(Session.getNickname());
        fabAddTodo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showTodoInputRow(); }
        });
        btnTodoClock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showReminderDialog(); }
        });
        etNewTodo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    addTodo();
                    return true;
                }
                return false;
            }
        });

        // 顶栏搜索：✕ 清空关键词；切页搜索框内容不清，作为预填关键词
        findViewById(R.id.btnSearchClose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { closeSearch(); }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { applySearch(s.toString()); }
        });

        setupProfilePage();
        showPage(PAGE_NOTES);
        applyTargetPageIntent(getIntent());
        loadAll();
        } catch (Throwable t) {
            Log.e("HomeActivity", "onCreate init error", t);
            Toast.makeText(this, "主界面初始化失败：" + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()), Toast.LENGTH_LONG).show();
            try {
                startActivity(new Intent(this, MainActivity.class));
            } catch (Throwable t2) {
                Log.e("HomeActivity", "fallback to login error", t2);
            }
            finish();
        }
    }

    /**
     * 下拉刷新：从服务器同步笔记 + 待办。
     */
    private void setupSwipeRefresh(SwipeRefreshLayout srl) {
        srl.setColorSchemeColors(ThemeManager.getPrimary());
        srl.setProgressBackgroundColorSchemeResource(android.R.color.white);
        srl.setDistanceToTriggerSync(240);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                refreshFromServer();
            }
        });
    }

    private void refreshFromServer() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    final com.zalreto.zalreto.net.Models.SyncData data = com.zalreto.zalreto.net.ZalretoClient.getInstance().syncAll();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                notes.clear();
                                notes.addAll(data.notes);
                                todos.clear();
                                todos.addAll(data.todos);
                                mergeRepeatFromPrefs(todos);
                                applyNoteFilter(noteKeyword);
                                applyTodoFilter(todoKeyword);
                                updateNickname(data.user.nickname);
                                com.zalreto.zalreto.widget.TodoWidgetStore.saveTodos(HomeActivity.this, todos);
                                com.zalreto.zalreto.widget.TodoWidgetProvider.notifyDataChanged(HomeActivity.this);
                                HomeActivity.this.checkTodoReminders();
                                HomeActivity.this.rescheduleReminderCheck();
                                com.zalreto.zalreto.reminder.TodoReminderReceiver.scheduleAll(HomeActivity.this, todos);
                            } catch (Throwable t) {
                                Log.e("HomeActivity", "refresh ui error", t);
                                Toast.makeText(HomeActivity.this, "刷新异常：" + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()), Toast.LENGTH_LONG).show();
                            } finally {
                                srlNotes.setRefreshing(false);
                                srlTodos.setRefreshing(false);
                            }
                        }
                    });
                } catch (ZalretoException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            srlNotes.setRefreshing(false);
                            srlTodos.setRefreshing(false);
                            Toast.makeText(HomeActivity.this, "同步失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (Throwable t) {
                    Log.e("HomeActivity", "refresh unexpected error", t);
                    final String msg = t.getMessage();
                    final String type = t.getClass().getSimpleName();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            srlNotes.setRefreshing(false);
                            srlTodos.setRefreshing(false);
                            Toast.makeText(HomeActivity.this, "同步失败：" + (TextUtils.isEmpty(msg) ? type : msg), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    public void loadAll() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    final com.zalreto.zalreto.net.Models.SyncData data = com.zalreto.zalreto.net.ZalretoClient.getInstance().syncAll();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                notes.clear();
                                notes.addAll(data.notes);
                                todos.clear();
                                todos.addAll(data.todos);
                                mergeRepeatFromPrefs(todos);
                                applyNoteFilter(noteKeyword);
                                applyTodoFilter(todoKeyword);
                                updateNickname(data.user.nickname);
                                com.zalreto.zalreto.widget.TodoWidgetStore.saveTodos(HomeActivity.this, todos);
                                com.zalreto.zalreto.widget.TodoWidgetProvider.notifyDataChanged(HomeActivity.this);
                                HomeActivity.this.checkTodoReminders();
                                HomeActivity.this.rescheduleReminderCheck();
                                com.zalreto.zalreto.reminder.TodoReminderReceiver.scheduleAll(HomeActivity.this, todos);
                                HomeActivity.this.checkVersion();
                            } catch (Throwable t) {
                                Log.e("HomeActivity", "loadAll ui refresh error", t);
                                Toast.makeText(HomeActivity.this, "数据加载异常：" + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } catch (ZalretoException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(HomeActivity.this, "同步失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (Throwable t) {
                    Log.e("HomeActivity", "loadAll unexpected error", t);
                    final String msg = t.getMessage();
                    final String type = t.getClass().getSimpleName();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(HomeActivity.this, "同步失败：" + (TextUtils.isEmpty(msg) ? type : msg), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    /** 昵称来自后台 user.nickname，缺失时保留上次已登录昵称。 */
    private void updateNickname(String nickname) {
        String shown = TextUtils.isEmpty(nickname) ? Session.getNickname() : nickname;
        if (!TextUtils.isEmpty(shown)) Session.saveLogin(Session.getToken(), Session.getUsername(), shown);
    }

    /** 本界面已提示过新版本时，后续同步不再重复弹框。 */
    private boolean updateOffered;

    /** 检查服务器版本，若有新版本则弹框提示。 */
    private void checkVersion() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    final com.zalreto.zalreto.net.Models.VersionInfo info =
                            com.zalreto.zalreto.net.ZalretoClient.getInstance().versionCheck();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                String latest = info.latestVersion == null ? "" : info.latestVersion.trim();
                                if (TextUtils.isEmpty(latest)) return;
                                int cmp = compareVersion(latest, "2.2.87");
                                if (cmp > 0 && !updateOffered) {
                                    updateOffered = true;
                                    showUpdateDialog(latest, info.updateUrl, info.updateSha256);
                                }
                            } catch (Throwable t) {
                                Log.e("HomeActivity", "checkVersion ui error", t);
                            }
                        }
                    });
                } catch (ZalretoException e) {
                    // 版本检查失败不影响主流程，静默忽略
                } catch (Throwable t) {
                    Log.e("HomeActivity", "checkVersion unexpected error", t);
                }
            }
        }).start();
    }

    /** 简单版本号比较："2.2.50" vs "2.2.49" → >0 */
    private static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            int va = i < pa.length ? parseIntSafe(pa[i]) : 0;
            int vb = i < pb.length ? parseIntSafe(pb[i]) : 0;
            if (va != vb) return Integer.compare(va, vb);
        }
        return 0;
    }

    private static int parseIntSafe(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    private void showUpdateDialog(String newVersion, String updateUrl, String updateSha256) {
        // Activity 已销毁则不弹窗，防止 WindowManager$BadTokenException
        if (isFinishing() || isDestroyed()) return;
        final String url = TextUtils.isEmpty(updateUrl) ? UPDATE_URL : updateUrl;
        final String sha256 = updateSha256 == null ? "" : updateSha256.trim();
        new AlertDialog.Builder(this)
                .setTitle("发现新版本")
                .setMessage("发现新版本 " + newVersion + "，需要更新")
                .setCancelable(true)
                .setPositiveButton("去更新", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { startHotUpdate(url, sha256); }
                })
                .setNegativeButton("稍后", null)
                .show();
    }

    private void openUpdateUrl(String url) {
        String fixed = url == null ? "" : url.trim();
        if (!fixed.regionMatches(true, 0, "https://", 0, 8)) {
            fixed = UPDATE_URL;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(fixed));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "无法打开更新页面：" + fixed, Toast.LENGTH_LONG).show();
        }
    }

    /** 热更新：直接下载 APK 并拉起安装界面。缺少"安装未知应用"权限时先引导开启，返回后由 onResume 继续。 */
    private String mPendingHotUpdateUrl;
    private String mPendingHotUpdateSha256 = "";

    private void startHotUpdate(String url, String sha256) {
        if (TextUtils.isEmpty(url)) {
            url = UPDATE_URL;
        }
        String expectedSha256 = sha256 == null ? "" : sha256.trim();
        if (!url.regionMatches(true, 0, "https://", 0, 8)) {
            Toast.makeText(this, "更新地址不是 HTTPS，已拒绝下载以保护更新包安全", Toast.LENGTH_LONG).show();
            return;
        }
        // Android 8.0+ 需要检查"安装未知应用"权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!getPackageManager().canRequestPackageInstalls()) {
                mPendingHotUpdateUrl = url;
                mPendingHotUpdateSha256 = expectedSha256;
                new AlertDialog.Builder(this)
                        .setTitle("需要安装权限")
                        .setMessage("自动安装新版本需要开启\u201c安装未知应用\u201d权限，是否前往开启？")
                        .setCancelable(true)
                        .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                            android.net.Uri.parse("package:" + getPackageName()));
                                    startActivity(intent);
                                } catch (Exception e) {
                                    mPendingHotUpdateUrl = null;
                                    mPendingHotUpdateSha256 = "";
                                    Toast.makeText(HomeActivity.this, "无法打开设置页，请在系统设置中开启\u201c安装未知应用\u201d权限", Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                mPendingHotUpdateUrl = null;
                                mPendingHotUpdateSha256 = "";
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                mPendingHotUpdateUrl = null;
                                mPendingHotUpdateSha256 = "";
                            }
                        })
                        .show()
                        .getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
                return;
            }
        }
        startDownload(url, expectedSha256);
    }

    private void startDownload(String url, String sha256) {
        if (TextUtils.isEmpty(url)) {
            url = UPDATE_URL;
        }
        if (!url.regionMatches(true, 0, "https://", 0, 8)) {
            Toast.makeText(this, "更新地址不是 HTTPS，已拒绝下载以保护更新包安全", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // 校验 URL 指向 APK 直链
            Uri dlUri = Uri.parse(url);
            String dlPath = dlUri.getPath();
            if (dlPath == null || !dlPath.toLowerCase(java.util.Locale.ROOT).endsWith(".apk")) {
                Toast.makeText(this, "更新地址非 APK 直链，已改用浏览器打开", Toast.LENGTH_LONG).show();
                openUpdateUrl(url);
                return;
            }
            // 存到应用外部文件目录 Downloads，无需 WRITE_EXTERNAL_STORAGE 权限
            String fileName = "Zalreto-update.apk";
            if (dlPath.endsWith(".apk")) {
                fileName = dlPath.substring(dlPath.lastIndexOf('/') + 1);
            }
            File externalFilesDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (externalFilesDir == null) {
                Toast.makeText(this, "无法获取下载目录，已改用浏览器打开", Toast.LENGTH_LONG).show();
                openUpdateUrl(url);
                return;
            }
            java.io.File dest = new java.io.File(externalFilesDir, fileName);
            if (dest.exists()) dest.delete();

            DownloadManager.Request req = new DownloadManager.Request(dlUri);
            req.setTitle("懒笔记新版本下载中");
            req.setDescription(fileName);
            req.setMimeType("application/vnd.android.package-archive");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationUri(Uri.fromFile(dest));
            req.setAllowedOverMetered(true);

            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) {
                Toast.makeText(this, "下载服务不可用，已改用浏览器打开", Toast.LENGTH_LONG).show();
                openUpdateUrl(url);
                return;
            }
            mPendingApkFile = dest;
            mPendingApkSha256 = sha256 == null ? "" : sha256.trim();
            mDownloadId = dm.enqueue(req);
            // 动态注册广播接收下载完成
            registerDownloadReceiver();
            Toast.makeText(this, "开始下载新版本，请留意通知栏进度", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            String err = e.getMessage();
            Toast.makeText(this, "下载启动失败(" + (TextUtils.isEmpty(err) ? e.getClass().getSimpleName() : err) + ")，已改用浏览器打开", Toast.LENGTH_LONG).show();
            openUpdateUrl(url);
        }
    }

    private File mPendingApkFile;
    private String mPendingApkSha256 = "";
    private long mDownloadId = -1;
    private boolean mDownloadRegistered = false;
    private final BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
            long receivedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (receivedId != mDownloadId || mPendingApkFile == null) return;
            // 查询下载结果，失败则提示并跳转浏览器
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) {
                Toast.makeText(HomeActivity.this, "下载服务不可用，已改用浏览器打开", Toast.LENGTH_LONG).show();
                fallbackOpenBrowser();
                return;
            }
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(receivedId);
            Cursor cursor = null;
            try {
                cursor = dm.query(query);
                if (cursor != null && cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        verifyUpdatePackage(mPendingApkFile, mPendingApkSha256);
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        String msg = "未知错误";
                        try {
                            int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                            switch (reason) {
                                case 1010:
                                    msg = "系统禁止明文下载";
                                    break;
                                case DownloadManager.ERROR_CANNOT_RESUME:
                                    msg = "无法断点续传";
                                    break;
                                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                                    msg = "设备不可用";
                                    break;
                                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                                    msg = "目标文件已存在";
                                    break;
                                case DownloadManager.ERROR_FILE_ERROR:
                                    msg = "文件读写错误";
                                    break;
                                case DownloadManager.ERROR_HTTP_DATA_ERROR:
                                    msg = "HTTP 数据错误";
                                    break;
                                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                    msg = "存储空间不足";
                                    break;
                                case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                                    msg = "重定向过多";
                                    break;
                                case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                                    msg = "未处理的HTTP响应";
                                    break;
                                case DownloadManager.ERROR_UNKNOWN:
                                    msg = "未知下载错误";
                                    break;
                                default:
                                    msg = "错误码 " + reason;
                                    break;
                            }
                        } catch (Exception ignored) {}
                        Toast.makeText(HomeActivity.this, "新版本下载失败(" + msg + ")，已打开下载页面", Toast.LENGTH_LONG).show();
                        fallbackOpenBrowser();
                    }
                }
            } catch (Exception e) {
                Toast.makeText(HomeActivity.this, "查询下载状态异常，已改用浏览器打开", Toast.LENGTH_LONG).show();
                fallbackOpenBrowser();
            } finally {
                if (cursor != null) cursor.close();
            }
        }
    };

    private void registerDownloadReceiver() {
        if (!mDownloadRegistered) {
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mDownloadReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(mDownloadReceiver, filter);
            }
            mDownloadRegistered = true;
        }
    }

    private void installApk(File apkFile) {
        try {
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            Toast.makeText(this, "下载完成，请按提示安装新版本", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "无法打开安装界面，已打开下载页面", Toast.LENGTH_LONG).show();
            openUpdateUrl(UPDATE_URL);
        }
    }

    /**
     * 更新包校验：
     * - 必须有服务器提供的 SHA-256，否则删除 APK 并中止；
     * - SHA-256 不匹配 → 删除 APK + 提示失败；
     * - 签名证书读取失败或与已安装应用不一致 → 删除 APK + 中止；
     * - 全部通过 → 拉起安装界面。
     */
    private void verifyUpdatePackage(File updateFile, String expectedSha256) {
        if (updateFile == null || !updateFile.isFile()) {
            Toast.makeText(HomeActivity.this, "更新包不存在，安装已中止", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            String expected = expectedSha256 == null ? "" : expectedSha256.trim();
            if (TextUtils.isEmpty(expected)) {
                deleteUpdatePackage(updateFile, "更新服务器未提供安装包校验值（SHA-256），无法验证安装包完整性，安装已中止");
                return;
            }
            String actualSha256 = UpdateVerifier.sha256Hex(updateFile);
            if (!expected.equalsIgnoreCase(actualSha256)) {
                Log.e("HomeActivity", "更新包 SHA-256 校验失败，期望=" + expected + " 实际=" + actualSha256);
                deleteUpdatePackage(updateFile, "更新包完整性校验失败，已删除更新包并中止安装，请稍后重试");
                return;
            }
            String installedCertSha256 = UpdateVerifier.installedCertSha256(this);
            String apkCertSha256 = UpdateVerifier.apkCertSha256(this, updateFile);
            if (TextUtils.isEmpty(installedCertSha256) || TextUtils.isEmpty(apkCertSha256)) {
                Log.e("HomeActivity", "更新包签名证书读取失败：installed=" + installedCertSha256 + " apk=" + apkCertSha256);
                deleteUpdatePackage(updateFile, "无法校验更新包签名，安装已中止");
                return;
            }
            if (!installedCertSha256.equalsIgnoreCase(apkCertSha256)) {
                Log.e("HomeActivity", "更新包签名证书不一致：installed=" + installedCertSha256 + " apk=" + apkCertSha256);
                deleteUpdatePackage(updateFile, "更新包签名与当前应用不一致，已删除更新包并中止安装");
                return;
            }
            installApk(updateFile);
        } catch (Throwable t) {
            Log.e("HomeActivity", "更新包校验异常，安装已中止", t);
            deleteUpdatePackage(updateFile, "更新包校验异常，安装已中止");
        }
    }

    private void deleteUpdatePackage(File updateFile, String message) {
        try {
            if (updateFile != null && updateFile.exists()) updateFile.delete();
        } catch (Throwable ignored) {}
        mPendingApkFile = null;
        mPendingApkSha256 = "";
        Toast.makeText(HomeActivity.this, message, Toast.LENGTH_LONG).show();
    }

    private void fallbackOpenBrowser() {
        openUpdateUrl(UPDATE_URL);
    }

    /** 切页/搜索更新后调用，按"该页是否有数据"决定空提示。 */
    private void updateEmptyViews() {
        boolean noteSearching = !TextUtils.isEmpty(noteKeyword);
        if (shownNotes.isEmpty()) {
            tvNotesEmpty.setText(notes.isEmpty() && !noteSearching ? R.string.home_empty_notes
                    : R.string.home_search_empty);
            tvNotesEmpty.setVisibility(View.VISIBLE);
        } else {
            tvNotesEmpty.setVisibility(View.GONE);
        }
        boolean todoSearching = !TextUtils.isEmpty(todoKeyword);
        if (shownTodos.isEmpty()) {
            tvTodosEmpty.setText(todos.isEmpty() && !todoSearching ? R.string.home_empty_todos
                    : R.string.home_search_empty);
            tvTodosEmpty.setVisibility(View.VISIBLE);
        } else {
            tvTodosEmpty.setVisibility(View.GONE);
        }
    }

    /** 顶栏搜索：点 ✕ 收起键盘、清空关键词、恢复完整列表。 */
    private void closeSearch() {
        showSoftInput(etSearch, false);
        etSearch.setText("");   // 清空无值就默认展示全部
        applySearch("");
    }


    /** 顶栏搜索：待办页过滤待办，其余页过滤笔记；个人资料页忽略。 */
    private void applySearch(String raw) {
        if (currentPage() == PAGE_PROFILE) return; // 个人资料页不接搜索
        String kw = raw == null ? "" : raw.trim();
        if (currentPage() == PAGE_TODOS) {
            todoKeyword = kw;
            applyTodoFilter(kw); // 待办页：只对待办文本搜索
        } else {
            noteKeyword = kw;
            applyNoteFilter(kw); // 笔记：对标题+正文搜索
        }
    }

    private void applyNoteFilter(String keyword) {
        shownNotes.clear();
        String kw = keyword == null ? "" : keyword.trim().toLowerCase(Locale.getDefault());
        if (kw.isEmpty()) {
            shownNotes.addAll(notes);
        } else {
            for (Models.NoteItem n : notes) {
                if (contains(n.title, kw) || contains(n.content, kw)) shownNotes.add(n);
            }
        }
        noteAdapter.notifyDataSetChanged();
        updateEmptyViews();
    }

    private void applyTodoFilter(String keyword) {
        shownTodos.clear();
        String kw = keyword == null ? "" : keyword.trim().toLowerCase(Locale.getDefault());
        if (kw.isEmpty()) {
            shownTodos.addAll(todos);
        } else {
            for (Models.TodoItem t : todos) {
                if (contains(t.text, kw)) shownTodos.add(t);
            }
        }
        // 待办列表始终把未完成(false)排在上面、已完成(true)沉底，搜索过滤后仍按此排序
        java.util.Collections.sort(shownTodos, TODO_DONE_COMPARATOR);
        todoAdapter.notifyDataSetChanged();
        updateEmptyViews();
        updateTodoBadge();
    }

    private static boolean contains(String hay, String kw) {
        return hay != null && hay.toLowerCase(Locale.getDefault()).contains(kw);
    }

    private int currentPage() {
        if (pageTodos.getVisibility() == View.VISIBLE) return PAGE_TODOS;
        if (pageNew.getVisibility() == View.VISIBLE) return PAGE_NEW;
        if (pageProfile.getVisibility() == View.VISIBLE) return PAGE_PROFILE;
        return PAGE_NOTES;
    }

    private void showSoftInput(View view, boolean show) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                if (show) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                else imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception ignored) {
        }
    }

    private void showPage(int page) {
        // 切走"写笔记"页 → 先把内容静默保存
        if (page != PAGE_NEW && currentPage() == PAGE_NEW && hasDraftContent()) {
            autoSaveDraftIfNeeded();
        }
        pageNotes.setVisibility(page == PAGE_NOTES ? View.VISIBLE : View.GONE);
        pageTodos.setVisibility(page == PAGE_TODOS ? View.VISIBLE : View.GONE);
        pageNew.setVisibility(page == PAGE_NEW ? View.VISIBLE : View.GONE);
        pageProfile.setVisibility(page == PAGE_PROFILE ? View.VISIBLE : View.GONE);

        applyTabSelected(tabNotes, page == PAGE_NOTES);
        applyTabSelected(tabTodos, page == PAGE_TODOS);
        applyTabSelected(tabProfile, page == PAGE_PROFILE);
        // + 号只在笔记页显示
        fabAddNote.setVisibility(page == PAGE_NOTES ? View.VISIBLE : View.GONE);
        // 待办 FAB 只在待办页显示；离开待办页收起输入行
        fabAddTodo.setVisibility(page == PAGE_TODOS ? View.VISIBLE : View.GONE);
        if (page != PAGE_TODOS) hideTodoInputRow();

        // 只有待办页和笔记页显示顶栏搜索
        searchBar.setVisibility(page == PAGE_NEW || page == PAGE_PROFILE ? View.GONE : View.VISIBLE);
        ThemeManager.Theme theme = ThemeManager.getTheme();
        // mylan/crow 主题不显示装饰图
        boolean decorEnabled = !"mylan".equals(theme.key) && !"crow".equals(theme.key);
        ivDecorTop.setVisibility(decorEnabled ? View.VISIBLE : View.GONE);
        ivDecorSunflower.setVisibility(decorEnabled ? View.VISIBLE : View.GONE);
        ivDecorBottom.setVisibility(decorEnabled ? View.VISIBLE : View.GONE);
        // 搜索框 hint 跟着页面语义切换：待办页提示搜待办，其余提示搜笔记
        etSearch.setHint(page == PAGE_TODOS ? R.string.home_search_hint_todos
                : R.string.home_search_hint_notes);

        // - "写笔记"页：非只读时光标进正文 + 弹键盘
        // - 其他页：延迟收起键盘并清除焦点
        if (page == PAGE_NEW) {
            showSoftInput(etSearch, false);
            if (!noteReadOnly) {
                etNoteContent.postDelayed(new Runnable() {
                    public void run() {
                        if (noteReadOnly) return;
                        etNoteContent.requestFocus();
                        showSoftInput(etNoteContent, true);
                    }
                }, 250);
            }
        } else {
            final View hideAnchor = page == PAGE_TODOS ? etNewTodo : etSearch;
            hideAnchor.postDelayed(new Runnable() {
                public void run() {
                    showSoftInput(hideAnchor, false);
                    etSearch.clearFocus();
                    etNewTodo.clearFocus();
                }
            }, 150);
        }
        // 记录待办页是否在前台显示，供提醒逻辑判断
        sTodoPageVisible = mForeground && page == PAGE_TODOS;
        if (page == PAGE_PROFILE) refreshProfilePage();
    }

    private void applyTabSelected(Button tab, boolean selected) {
        int primary = ThemeManager.getTheme().primary;
        ThemeManager.Decor decor = ThemeManager.getDecor();
        tab.setSelected(selected);
        if (tab == tabTodos) {
            applyTabIcon(tabTodosIcon, tabTodosEmoji, decor == null ? null : decor.tabTodo,
                    R.drawable.ic_tab_todo_bold, R.drawable.ic_tab_todo_gray, selected, primary, 0xFF999999);
            if (tvTodosTabText != null) {
                tvTodosTabText.setTextColor(selected ? primary : 0xFF999999);
                tvTodosTabText.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            }
        } else if (tab == tabNotes) {
            applyTabIcon(tabNotesIcon, tabNotesEmoji, decor == null ? null : decor.tabNote,
                    R.drawable.ic_tab_list_bold, R.drawable.ic_tab_list_gray, selected, primary, 0xFF999999);
            if (tvNotesTabText != null) {
                tvNotesTabText.setTextColor(selected ? primary : 0xFF999999);
                tvNotesTabText.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            }
        } else if (tab == tabProfile) {
            applyTabIcon(tabProfileIcon, tabSettingsEmoji, decor == null ? null : decor.tabMe,
                    R.drawable.ic_tab_me_bold, R.drawable.ic_tab_me_gray, selected, primary, 0xFF999999);
            if (tvSettingsTabText != null) {
                tvSettingsTabText.setTextColor(selected ? primary : 0xFF999999);
                tvSettingsTabText.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            }
        }
    }

    /**
     * 底部 Tab 图标：主题有装饰字符时显示字符（未选中半透明），否则用线条图标，
     * 选中=主题色粗图标、未选中=灰色细图标。
     * boldRes=选中态图标，grayRes=未选中态图标。
     */
    private void applyTabIcon(ImageView iv, TextView tv, String decorText, int boldRes, int grayRes,
                              boolean selected, int primary, int gray) {
        boolean useDecor = tv != null && decorText != null && !decorText.isEmpty();
        if (iv != null) {
            if (useDecor) {
                iv.setVisibility(View.GONE);
            } else {
                iv.setVisibility(View.VISIBLE);
                iv.setImageResource(selected ? boldRes : grayRes);
                iv.setColorFilter(selected ? primary : gray);
            }
        }
        if (tv != null) {
            if (useDecor) {
                tv.setText(decorText);
                tv.setVisibility(View.VISIBLE);
                tv.setAlpha(selected ? 1.0f : 0.4f);
            } else {
                tv.setVisibility(View.GONE);
            }
        }
    }

    /** 顶栏装饰字符随主题：有则显示，无则隐藏。 */
    private void applyTopBarDecor() {
        ThemeManager.Decor decor = ThemeManager.getDecor();
        setTopDecorText(tvTopDecoLeft, decor == null ? null : decor.decoLeft);
        setTopDecorText(tvTopDecoMid, decor == null ? null : decor.decoMid);
        setTopDecorText(tvTopMascot, decor == null ? null : decor.mascot);
    }

    private void setTopDecorText(TextView tv, String text) {
        if (tv == null) return;
        if (text == null || text.isEmpty()) {
            tv.setVisibility(View.GONE);
            return;
        }
        tv.setText(text);
        tv.setVisibility(View.VISIBLE);
    }

    /**
     * 把当前主题色应用到所有可着色的控件上：
     * - root 背景：mylan 用纯色浅主题色；其他主题用主题色浅到更浅的纵向渐变。
     * - 顶栏背景 / 输入框 / FAB / 底部导航 / 角标 / tab 选中态 / 装饰图
     */
    private void applyThemeColors() {
        ThemeManager.Theme t = ThemeManager.getTheme();

        android.graphics.drawable.GradientDrawable rootBg = new android.graphics.drawable.GradientDrawable();
        rootBg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        if ("mylan".equals(t.key)) {
            rootBg.setColor(t.primaryLight);
        } else {
            rootBg.setOrientation(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM);
            rootBg.setColors(new int[] { ThemeManager.lighten(t.primary, 0.92f), ThemeManager.lighten(t.primary, 0.72f) });
        }
        getWindow().getDecorView().setBackground(rootBg);

        // 顶栏背景：mylan 用主题深色纯色；其他主题用横向渐变
        android.graphics.drawable.GradientDrawable topBg = new android.graphics.drawable.GradientDrawable();
        topBg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        if ("mylan".equals(t.key)) {
            topBg.setColor(ThemeManager.darken(t.primary, 0.15f));
        } else {
            topBg.setOrientation(android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT);
            topBg.setColors(new int[] {
                    ThemeManager.darken(t.primary, 0.20f),
                    ThemeManager.lighten(t.primary, 0.45f)
            });
        }
        View topBar = findViewById(R.id.topBar);
        if (topBar != null) topBar.setBackground(topBg);
        applyTopBarDecor();
        // 顶栏文字/图标统一用白色
        TextView tvTitle = findViewById(R.id.tvTitle);
        if (tvTitle != null) tvTitle.setTextColor(0xFFFFFFFF);
        tint(R.id.btnNotice, 0xFFFFFFFF);

        // 输入框：圆角 pill 背景
        android.graphics.drawable.GradientDrawable searchBg = new android.graphics.drawable.GradientDrawable();
        searchBg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        // mylan 主题用半透明白色填充；其他主题用主题浅色到半透明白的渐变
        if ("mylan".equals(t.key)) {
            searchBg.setColor(0xE6FFFFFF);
        } else {
            searchBg.setOrientation(android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT);
            searchBg.setColors(new int[] { ThemeManager.lighten(t.primary, 0.60f), 0xE6FFFFFF });
        }
        searchBg.setCornerRadius(dp(20));
        etSearch.setBackground(searchBg);
        etNewTodo.setBackground(searchBg);
        etNoteTitle.setBackground(searchBg);
        etNoteContent.setBackground(searchBg);
        tint(R.id.btnNoteLock, t.primary);
        ImageView closeSearch = findViewById(R.id.btnSearchClose);
        if (closeSearch != null) closeSearch.setColorFilter(t.primary);

        // 待办输入行 ⏰ 按钮：跟主题
        android.content.res.ColorStateList tintList = android.content.res.ColorStateList.valueOf(t.primary);
        if (btnTodoClock != null) btnTodoClock.setBackgroundTintList(tintList);

        // 浮动 + 号：跟主题
        if (fabAddNote != null) fabAddNote.setBackgroundTintList(android.content.res.ColorStateList.valueOf(t.primary));
        if (fabAddTodo != null) fabAddTodo.setBackgroundTintList(android.content.res.ColorStateList.valueOf(t.primary));

        // 底栏背景
        android.graphics.drawable.GradientDrawable navBg = new android.graphics.drawable.GradientDrawable();
        navBg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        // mylan 主题用浅主题色半透明纯色，其他主题用主题色渐变
        if ("mylan".equals(t.key)) {
            navBg.setColor(0xE6000000 | (ThemeManager.lighten(t.primary, 0.60f) & 0x00FFFFFF));
        } else {
            navBg.setOrientation(android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT);
            navBg.setColors(new int[] { ThemeManager.lighten(t.primary, 0.55f), t.primary });
        }
        navBg.setCornerRadius(dp(36));
        if ("mylan".equals(t.key)) {
            findViewById(R.id.bottomNav).setBackground(navBg);
        } else {
            // 非 mylan 主题叠一层顶部高光
            android.graphics.drawable.GradientDrawable gloss = new android.graphics.drawable.GradientDrawable();
            gloss.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
            gloss.setOrientation(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM);
            gloss.setColors(new int[] { 0x8CFFFFFF, 0x00000000 }); // 顶部半透白 → 透明
            gloss.setCornerRadius(dp(36));
            android.graphics.drawable.LayerDrawable layered = new android.graphics.drawable.LayerDrawable(
                    new android.graphics.drawable.Drawable[] { navBg, gloss });
            findViewById(R.id.bottomNav).setBackground(layered);
        }

        // 主题色分隔线
        View dividerTop = findViewById(R.id.dividerTop);
        if (dividerTop != null) dividerTop.setBackgroundColor(t.primaryBorder);

        // 待办角标：主题色圆角背景
        if (tabTodoBadge != null) {
            android.graphics.drawable.GradientDrawable badgeBg = new android.graphics.drawable.GradientDrawable();
            badgeBg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
            badgeBg.setColor(t.primary);
            badgeBg.setCornerRadius(dp(12));
            tabTodoBadge.setBackground(badgeBg);
        }

        srlNotes.setColorSchemeColors(t.primary);
        srlTodos.setColorSchemeColors(t.primary);

        // tab 选中态
        int cur = currentPage();
        applyTabSelected(tabNotes, cur == PAGE_NOTES);
        applyTabSelected(tabTodos, cur == PAGE_TODOS);
        applyTabSelected(tabProfile, cur == PAGE_PROFILE);

        // 装饰图：按主题布局并设置素材
        if (ivDecorTop != null && ivDecorSunflower != null && ivDecorBottom != null) {
            applyDecorLayout(t);
            ivDecorTop.setImageResource(t.decorAnimalRes);
            ivDecorSunflower.setImageResource(t.decorPlantRes);
            ivDecorBottom.setImageResource(t.decorOrangeRes);
            // 写实素材：不染色、不降透明度，保留原貌
            if (t.decorRealistic) {
                ivDecorTop.setColorFilter(null);
                ivDecorSunflower.setColorFilter(null);
                ivDecorBottom.setColorFilter(null);
                ivDecorTop.setAlpha(1.0f);
                ivDecorSunflower.setAlpha(1.0f);
                ivDecorBottom.setAlpha(1.0f);
            } else if ("night".equals(t.key)) {
                // 夜间：按主题色染，较高不透明度
                ivDecorTop.setColorFilter(t.primary);
                ivDecorSunflower.setColorFilter(t.primary);
                ivDecorBottom.setColorFilter(t.primary);
                ivDecorTop.setAlpha(0.90f);
                ivDecorSunflower.setAlpha(0.90f);
                ivDecorBottom.setAlpha(0.90f);
            } else {
                // 其他：染成主题色并降低透明度
                ivDecorTop.setColorFilter(t.primary);
                ivDecorSunflower.setColorFilter(t.primary);
                ivDecorBottom.setColorFilter(t.primary);
                ivDecorTop.setAlpha(0.34f);
                ivDecorSunflower.setAlpha(0.34f);
                ivDecorBottom.setAlpha(0.30f);
            }
        }
    }

    /**
     * 按主题设置 top/sunflower/bottom 三个装饰槽的 gravity + 尺寸 + 边距；
     * mylan、crow 主题隐藏全部装饰，night 主题隐藏底部槽。
     */
    private void applyDecorLayout(ThemeManager.Theme t) {
        if (ivDecorTop == null || ivDecorSunflower == null || ivDecorBottom == null) return;
        String key = t.key;
        if ("mylan".equals(key) || "crow".equals(key)) {
            ivDecorTop.setVisibility(View.GONE);
            ivDecorSunflower.setVisibility(View.GONE);
            ivDecorBottom.setVisibility(View.GONE);
            return;
        }
        // 默认恢复三个位置都可见（有的主题只用其中一两个，多余的再隐藏）
        ivDecorTop.setVisibility(View.VISIBLE);
        ivDecorSunflower.setVisibility(View.VISIBLE);
        ivDecorBottom.setVisibility(View.VISIBLE);

        int gTL = Gravity.START | Gravity.TOP;       // 左上
        int gTR = Gravity.END | Gravity.TOP;         // 右上
        int gBL = Gravity.START | Gravity.BOTTOM;    // 左下
        int gBR = Gravity.END | Gravity.BOTTOM;      // 右下
        if ("red_fox".equals(key)) {
            setDecor(ivDecorTop, gTL, 84, 2, 2, 0, 0);
            setDecor(ivDecorSunflower, gBL, 104, 12, 0, 0, 120);
            setDecor(ivDecorBottom, gBR, 112, 0, 0, 12, 96);
        } else if ("golden_sun".equals(key)) {
            setDecor(ivDecorTop, gTR, 96, 0, 2, 4, 0);
            setDecor(ivDecorSunflower, gTR, 76, 0, 2, 6, 0);
            setDecor(ivDecorBottom, gBR, 140, 0, 0, 10, 104);
        } else if ("lemon".equals(key)) {
            setDecor(ivDecorTop, gTL, 62, 2, 2, 0, 0);
            setDecor(ivDecorSunflower, gBR, 88, 0, 0, 10, 104);
            setDecor(ivDecorBottom, gTR, 58, 0, 2, 4, 0);
        } else if ("frog".equals(key)) {
            setDecor(ivDecorTop, gTL, 72, 2, 2, 0, 0);
            setDecor(ivDecorSunflower, gBL, 104, 12, 0, 0, 108);
            setDecor(ivDecorBottom, gBR, 96, 0, 0, 12, 96);
        } else if ("turtle".equals(key)) {
            setDecor(ivDecorTop, gBL, 76, 10, 0, 0, 116);
            setDecor(ivDecorSunflower, gBR, 120, 0, 0, 10, 100);
            setDecor(ivDecorBottom, gTR, 56, 0, 2, 4, 0);
        } else if ("bluebird".equals(key)) {
            setDecor(ivDecorTop, gBL, 92, 10, 0, 0, 108);
            setDecor(ivDecorSunflower, gBR, 100, 0, 0, 10, 96);
            setDecor(ivDecorBottom, gTL, 56, 2, 2, 0, 0);
        } else if ("cat".equals(key)) {
            setDecor(ivDecorTop, gBL, 96, 8, 0, 0, 120);
            setDecor(ivDecorSunflower, Gravity.END | Gravity.CENTER_VERTICAL, 96, 0, 0, 8, 0);
            setDecor(ivDecorBottom, gTR, 58, 0, 2, 4, 0);
        } else if ("crow".equals(key)) {
            setDecor(ivDecorTop, gTR, 84, 0, 12, 12, 0);
            setDecor(ivDecorSunflower, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 56, 0, 8, 0, 0);
            setDecor(ivDecorBottom, gBR, 100, 0, 0, 12, 108);
        } else if ("rabbit".equals(key)) {
            setDecor(ivDecorTop, gBL, 88, 10, 0, 0, 112);
            setDecor(ivDecorSunflower, gBR, 84, 0, 0, 10, 100);
            setDecor(ivDecorBottom, gTL, 60, 2, 2, 0, 0);
        } else if ("sakura".equals(key)) {
            setDecor(ivDecorTop, gTL, 68, 2, 2, 0, 0);
            setDecor(ivDecorSunflower, gTR, 58, 0, 2, 6, 0);
            setDecor(ivDecorBottom, gBR, 108, 0, 0, 10, 104);
        } else if ("camp".equals(key)) {
            setDecor(ivDecorTop, gBL, 100, 8, 0, 0, 112);
            setDecor(ivDecorSunflower, gBR, 96, 0, 0, 8, 104);
            setDecor(ivDecorBottom, Gravity.END | Gravity.CENTER_VERTICAL, 64, 0, 0, 8, 0);
        } else if ("ocean".equals(key)) {
            setDecor(ivDecorTop, gBL, 84, 10, 0, 0, 116);
            setDecor(ivDecorSunflower, gBR, 88, 0, 0, 10, 100);
            setDecor(ivDecorBottom, gTL, 58, 2, 2, 0, 0);
        } else if ("mint".equals(key)) {
            setDecor(ivDecorTop, gTL, 66, 2, 2, 0, 0);
            setDecor(ivDecorSunflower, gBL, 88, 14, 0, 0, 108);
            setDecor(ivDecorBottom, gBR, 92, 0, 0, 10, 96);
        } else if ("caramel".equals(key)) {
            setDecor(ivDecorTop, gBL, 96, 10, 0, 0, 116);
            setDecor(ivDecorSunflower, Gravity.END | Gravity.CENTER_VERTICAL, 92, 0, 0, 10, 0);
            setDecor(ivDecorBottom, gTR, 60, 0, 2, 4, 0);
        } else if ("night".equals(key)) {
            setDecor(ivDecorTop, gTR, 76, 0, 2, 6, 0);
            setDecor(ivDecorSunflower, gTL, 64, 2, 2, 0, 0);
            ivDecorBottom.setVisibility(View.GONE);
        }
        // 可见槽的纵向 gravity（0x70 位）为 TOP（0x30）时统一把 topMargin 设为 2dp
        ImageView[] all = { ivDecorTop, ivDecorSunflower, ivDecorBottom };
        for (ImageView iv : all) {
            if (iv.getVisibility() == View.GONE) continue;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) iv.getLayoutParams();
            if ((lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) { lp.topMargin = dp(2); iv.setLayoutParams(lp); }
        }
    }

    /** 设置装饰图位置：gravity + 边长(dp) + 四边边距(dp)。 */
    private void setDecor(ImageView iv, int gravity, int wDp, int lDp, int tDp, int rDp, int bDp) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(wDp), dp(wDp), gravity);
        lp.leftMargin = dp(lDp); lp.topMargin = dp(tDp); lp.rightMargin = dp(rDp); lp.bottomMargin = dp(bDp);
        iv.setLayoutParams(lp);
    }
    /** 把底栏设成屏幕宽度的 2/3 */
    private void applyBottomNavWidth() {
        try {
            View nav = findViewById(R.id.bottomNav);
            if (nav == null) return;
            int screenW = getResources().getDisplayMetrics().widthPixels;
            int targetW = Math.round(screenW * 2f / 3f);
            ViewGroup.LayoutParams lp = nav.getLayoutParams();
            if (lp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
                llp.width = targetW;
                llp.leftMargin = 0;
                llp.rightMargin = 0;
                nav.setLayoutParams(llp);
            } else {
                nav.setLayoutParams(new LinearLayout.LayoutParams(targetW, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            nav.requestLayout();
        } catch (Throwable ignored) {
        }
    }

    /* ---------- 个人资料页（pageProfile） ---------- */

    public ImageView ivAvatar;
    private TextView tvUserName, tvUserId, tvNoticeBadge, tvDeleteAccount;
    private android.widget.Switch swFloatBall;

    private void setupProfilePage() {
        ivAvatar = findViewById(R.id.ivAvatar);
        tvUserName = findViewById(R.id.tvUserName);
        tvUserId = findViewById(R.id.tvUserId);
        swFloatBall = findViewById(R.id.swFloatBall);
        tvDeleteAccount = findViewById(R.id.tvDeleteAccount);
        tvNoticeBadge = findViewById(R.id.tvNoticeBadge);

        // 头像 → 从相册选取
        ivAvatar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { pickAvatar(); }
        });

        // 悬浮球开关
        setupFloatBallSwitch();

        // 顶栏公告铃铛 → 公告列表
        findViewById(R.id.btnNotice).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { startActivity(new Intent(HomeActivity.this, NoticesActivity.class)); }
        });
        // 发表公告（仅管理员可见）
        findViewById(R.id.tvPublishNotice).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { startActivity(new Intent(HomeActivity.this, PublishNoticeActivity.class)); }
        });
        // 通用设置
        findViewById(R.id.tvGeneralSettings).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { startActivity(new Intent(HomeActivity.this, GeneralSettingsActivity.class)); }
        });
        // 主题设置
        findViewById(R.id.rowThemeSetting).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { startActivity(new Intent(HomeActivity.this, ThemePickerActivity.class)); }
        });
        // 退出登录：清会话 + 停悬浮球 + 回登录页清栈，不弹确认
        findViewById(R.id.btnLogout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stopService(new Intent(HomeActivity.this, com.zalreto.zalreto.floatball.FloatBallService.class));
                com.zalreto.zalreto.util.AvatarCache.clear();
                Session.clear();
                com.zalreto.zalreto.net.ZalretoClient.getInstance().setToken("");
                Intent intent = new Intent(HomeActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
        // 反馈：用户→自己的反馈；管理员→处理反馈
        findViewById(R.id.tvFeedback).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isAdmin()) {
                    startActivity(new Intent(HomeActivity.this, AdminFeedbackActivity.class));
                } else {
                    startActivity(new Intent(HomeActivity.this, FeedbackActivity.class));
                }
            }
        });
        // 回收站
        findViewById(R.id.tvRecycle).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { startActivity(new Intent(HomeActivity.this, RecycleActivity.class)); }
        });
        // 关于
        findViewById(R.id.rowAbout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showAboutDialog(); }
        });
        // 账号管理
        tvDeleteAccount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, AccountManageActivity.class));
            }
        });

        updateAdminControls();
    }

    /** 关于对话框：版本号、可点击的邮箱（打开邮件客户端）、可点击的网页链接。 */
    private void showAboutDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_about, null);
        TextView tvApp = dialogView.findViewById(R.id.tvAboutApp);
        tvApp.setText(getString(R.string.profile_about_app, "2.2.87"));
        // 点邮箱 → 默认邮箱客户端（mailto）；无邮箱客户端则提示
        dialogView.findViewById(R.id.tvAboutEmail).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { openAboutEmail(); }
        });
        // 网页链接可点击
        ((TextView) dialogView.findViewById(R.id.tvAboutWebsite)).setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog dlg = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setNegativeButton(R.string.common_cancel, null)
                .create();
        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawable(new android.graphics.drawable.GradientDrawable() {{
                setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
                setColor(0xFFFFFFFF); setCornerRadius(dp(20));
            }});
        }
        dlg.show();
    }

    /** 点邮箱 → 默认邮箱客户端（mailto）；无客户端则提示。 */
    private void openAboutEmail() {
        String email = getString(R.string.profile_about_email_text);
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:" + email));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(this, R.string.profile_about_no_mail_app, Toast.LENGTH_SHORT).show();
        }
    }

    /** 切到「个人资料」页刷新：悬浮球开关、资料、头像、统计、公告未读、主题色。 */
    private void refreshProfilePage() {
        // 用户启用但悬浮窗权限被清除时，开关显示为关闭
        if (swFloatBall != null) {
            boolean enabled = com.zalreto.zalreto.floatball.FloatBallPrefs.isEnabled(this);
            if (enabled && android.provider.Settings.canDrawOverlays(this)) {
                swFloatBall.setChecked(true);
                startFloatBallService();
            } else if (enabled) {
                swFloatBall.setChecked(false);
            }
        }
        loadProfile();
        loadAvatar();   // 调服务器 profile/get 取 avatar 字段 + 本地显示
        refreshStats();
        loadNoticeUnread();
        applyProfileThemeColors();
    }

    /** 个人页着色跟随主题（图标 / 开关 / 退出钮 / 头像边框）。 */
    private void applyProfileThemeColors() {
        ThemeManager.Theme t = ThemeManager.getTheme();
        if (pageProfile != null) pageProfile.setBackgroundColor(t.primaryLight);
        tint(R.id.ivGeneralSettings, t.primary);
        tint(R.id.ivThemeSetting, t.primary);
        tint(R.id.ivFloatBall, t.primary);
        tint(R.id.ivRecycle, t.primary);
        tint(R.id.ivPublishNotice, t.primary);
        tint(R.id.ivFeedback, t.primary);
        tint(R.id.ivAbout, t.primary);
        tint(R.id.ivManageUsers, t.primary);
        TextView tvTheme = findViewById(R.id.tvThemeSetting);
        if (tvTheme != null) tvTheme.setTextColor(t.primary);
        if (swFloatBall != null) {
            android.content.res.ColorStateList cs = android.content.res.ColorStateList.valueOf(t.primary);
            swFloatBall.setThumbTintList(cs);
            swFloatBall.setTrackTintList(android.content.res.ColorStateList.valueOf(t.primaryLight));
        }
        // 退出登录钮：白底 + 主题色边框和文字
        android.widget.Button btnLogout = findViewById(R.id.btnLogout);
        if (btnLogout != null) {
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
            bg.setCornerRadius(dp(8));
            bg.setStroke(dp(1), t.primary);
            bg.setColor(0xFFFFFFFF);
            btnLogout.setBackground(bg);
            btnLogout.setTextColor(t.primary);
        }
        // 头像边框
        android.graphics.drawable.GradientDrawable avBg = new android.graphics.drawable.GradientDrawable();
        avBg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        avBg.setStroke(dp(2), t.primary);
        if (ivAvatar != null) ivAvatar.setBackground(avBg);
    }

    private void tint(int viewId, int color) {
        ImageView iv = findViewById(viewId);
        if (iv != null) iv.setColorFilter(color);
    }

    /** 统计数字：先填本地缓存，再后台取真数据刷新。 */
    private void refreshStats() {
        // 先填本地缓存
        TextView tvWords = findViewById(R.id.tvStatWords);
        TextView tvDays = findViewById(R.id.tvStatDays);
        if (tvDays != null) tvDays.setText(String.valueOf(ProfilePrefs.getUseDays()));
        if (tvWords != null) tvWords.setText(String.valueOf(ProfilePrefs.getWordCount()));
        // 后台请求 profile + 笔记列表
        new Thread(new Runnable() {
            public void run() {
                try {
                    Models.UserProfile profile = ZalretoClient.getInstance().profileGet();
                    List<Models.NoteItem> noteList = ZalretoClient.getInstance().noteList();
                    ProfilePrefs.saveRegisteredAt(profile.registeredAt);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            TextView tvCount = findViewById(R.id.tvStatNotes);
                            TextView tvWords = findViewById(R.id.tvStatWords);
                            TextView tvDays = findViewById(R.id.tvStatDays);
                            if (tvWords != null) tvWords.setText(String.valueOf(profile.wordCount));
                            if (tvCount != null) tvCount.setText(String.valueOf(noteList.size()));
                            if (tvDays != null && profile.registeredAt != null && !profile.registeredAt.isEmpty()) {
                                tvDays.setText(String.valueOf(ProfilePrefs.getUseDays()));
                            }
                        }
                    });
                } catch (ZalretoException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // 后台取不到时显示占位，不阻断
                            TextView tvCount = findViewById(R.id.tvStatNotes);
                            if (tvCount != null) tvCount.setText("--");
                        }
                    });
                }
            }
        }).start();
    }

    private void pickAvatar() {
        // 需要相册读权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.READ_MEDIA_IMAGES)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.READ_MEDIA_IMAGES}, REQ_STORAGE_PERM);
                return;
            }
        } else {
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQ_STORAGE_PERM);
                return;
            }
        }
        launchGallery();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_STORAGE_PERM) {
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                launchGallery();
            } else {
                android.widget.Toast.makeText(this, "未授予相册权限，无法选择头像", android.widget.Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void launchGallery() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, REQ_PICK_IMAGE);
        } catch (Exception e) {
            // ACTION_PICK 不可用时改用 GET_CONTENT
            try {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQ_PICK_IMAGE);
            } catch (Exception e2) {
                Toast.makeText(this, R.string.profile_avatar_pick_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri == null) return;
            if (com.zalreto.zalreto.util.AvatarCache.saveFromUri(this, uri) != null) {
                Toast.makeText(this, R.string.profile_avatar_saved, Toast.LENGTH_SHORT).show();
                // 上传成功后再从服务器取回显示（先取会拿到旧头像并清掉刚存的缓存）
                uploadAvatarToServer();
            } else {
                Toast.makeText(this, R.string.profile_avatar_pick_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** 将本地头像 base64 上传到服务器。 */
    private void uploadAvatarToServer() {
        final String b64 = com.zalreto.zalreto.util.AvatarCache.toBase64();
        if (b64 == null) return;
        new Thread(new Runnable() {
            public void run() {
                try {
                    com.zalreto.zalreto.net.ZalretoClient.getInstance().accountUpdateAvatar(b64);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(HomeActivity.this, R.string.profile_avatar_uploaded, Toast.LENGTH_SHORT).show();
                            loadAvatar();
                        }
                    });
                } catch (ZalretoException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(HomeActivity.this, "头像上传失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    /** 加载头像：调 profile/get 取 avatar 字段缓存后裁圆显示；取不到就显示本地缓存。后台线程不阻塞 UI。 */
    public void loadAvatar() {
        if (ivAvatar == null) return;
        // 先显示占位底 + 清图, 避免残留
        ivAvatar.setImageDrawable(null);
        ivAvatar.setBackgroundResource(R.drawable.bg_avatar_placeholder);
        new Thread(new Runnable() {
            public void run() {
                try {
                    Models.UserProfile profile = ZalretoClient.getInstance().profileGet();
                    if (profile.avatar != null && !profile.avatar.isEmpty()) {
                        // 解码 + 缓存
                        boolean ok = com.zalreto.zalreto.util.AvatarCache.saveRemoteAvatar(profile.avatar);
                        if (ok) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    android.graphics.Bitmap bmp = com.zalreto.zalreto.util.AvatarCache.loadBitmap();
                                    if (bmp != null) { ivAvatar.setImageBitmap(cropCircle(bmp)); ivAvatar.setBackground(null); }
                                }
                            });
                        }
                    } else {
                        // 服务器无头像，删除本地缓存，显示占位
                        com.zalreto.zalreto.util.AvatarCache.clear();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ivAvatar.setImageDrawable(null);
                                ivAvatar.setBackgroundResource(R.drawable.bg_avatar_placeholder);
                            }
                        });
                    }
                } catch (ZalretoException e) {
                    // 后台取不到，显示本地缓存（有的话）
                    runOnUiThread(new Runnable() {
                        public void run() {
                            android.graphics.Bitmap bmp = com.zalreto.zalreto.util.AvatarCache.loadBitmap();
                            if (bmp != null) { ivAvatar.setImageBitmap(cropCircle(bmp)); ivAvatar.setBackground(null); }
                        }
                    });
                }
            }
        }).start();
    }

    /** 圆形裁剪：源位图取正中心正方形 → 挖圆。 */
    private android.graphics.Bitmap cropCircle(android.graphics.Bitmap src) {
        int size = Math.min(src.getWidth(), src.getHeight());
        android.graphics.Bitmap squared = android.graphics.Bitmap.createBitmap(src, (src.getWidth() - size) / 2, (src.getHeight() - size) / 2, size, size);
        android.graphics.Bitmap out = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(out);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(squared, 0, 0, paint);
        return out;
    }

    /** 悬浮球开关绑定：读持久化状态，切换时开关 + 启停服务。 */
    private void setupFloatBallSwitch() {
        if (swFloatBall == null) return;
        swFloatBall.setChecked(com.zalreto.zalreto.floatball.FloatBallPrefs.isEnabled(this));
            swFloatBall.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    com.zalreto.zalreto.floatball.FloatBallPrefs.setEnabled(HomeActivity.this, true);
                    if (android.provider.Settings.canDrawOverlays(HomeActivity.this)) {
                        startFloatBallService();
                    } else {
                        requestOverlayPermission();
                    }
                } else {
                    com.zalreto.zalreto.floatball.FloatBallPrefs.setEnabled(HomeActivity.this, false);
                    stopService(new Intent(HomeActivity.this,
                            com.zalreto.zalreto.floatball.FloatBallService.class));
                }
            }
        });
    }

    private void startFloatBallService() {
        try {
            startService(new Intent(this, com.zalreto.zalreto.floatball.FloatBallService.class));
        } catch (Exception e) {
            android.widget.Toast.makeText(this, "悬浮球启动失败", android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /** 引导跳转系统「悬浮窗」授权页；用户授权返回后 onResume 会再次尝试启动悬浮球。 */
    private void requestOverlayPermission() {
        try {
            startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    android.net.Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            // 部分机型无独立页，跳总设置
            try {
                startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
            } catch (Exception e2) {
                android.widget.Toast.makeText(this, "无法打开悬浮窗权限设置", android.widget.Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** 取服务器用户资料（nickname + username），填到个人资料页字段；后台线程不阻塞 UI。 */
    private void loadProfile() {
        if (tvUserName == null || tvUserId == null) return;
        new Thread(new Runnable() {
            public void run() {
                try {
                    final Models.UserProfile profile = ZalretoClient.getInstance().profileGet();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            tvUserName.setText(TextUtils.isEmpty(profile.nickname) ? profile.username : profile.nickname);
                            tvUserId.setText(profile.username);
                            // 同步到 Session
                            Session.saveLogin(Session.getToken(), profile.username, profile.nickname);
                            updateAdminControls();
                        }
                    });
                } catch (ZalretoException e) {
                    // 取不到就显示本地会话信息，不阻断
                    runOnUiThread(new Runnable() {
                        public void run() {
                            tvUserName.setText(TextUtils.isEmpty(Session.getNickname()) ? Session.getUsername() : Session.getNickname());
                            tvUserId.setText(Session.getUsername());
                            Toast.makeText(HomeActivity.this, "资料加载失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    private void updateAdminControls() {
        TextView tvFeedback = findViewById(R.id.tvFeedback);
        View publishRow = findViewById(R.id.rowPublishNotice);
        View manageUsersRow = findViewById(R.id.rowManageUsers);
        if (tvDeleteAccount == null || tvFeedback == null || publishRow == null || manageUsersRow == null) return;
        if (isAdmin()) {
            tvDeleteAccount.setText(R.string.profile_open_all_users);
            tvFeedback.setText(R.string.profile_handle_feedback);
            publishRow.setVisibility(View.VISIBLE);
            manageUsersRow.setVisibility(View.VISIBLE);
        } else {
            tvFeedback.setText(R.string.profile_feedback);
            publishRow.setVisibility(View.GONE);
            manageUsersRow.setVisibility(View.GONE);
        }
    }

    private void loadNoticeUnread() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    long count = ZalretoClient.getInstance().noticeUnreadCount()
                            + ZalretoClient.getInstance().todoNoticeUnreadCount();
                    int localTodoCount = TodoNoticeStore.unreadCount(HomeActivity.this);
                    runOnUiThread(new Runnable() {
                        public void run() { updateNoticeBadge(count + localTodoCount); }
                    });
                } catch (ZalretoException e) {
                    int localTodoCount = TodoNoticeStore.unreadCount(HomeActivity.this);
                    runOnUiThread(new Runnable() {
                        public void run() { updateNoticeBadge(localTodoCount); }
                    });
                }
            }
        }).start();
    }

    /** 对外入口：重新拉取公告未读数并刷新角标。 */
    public void refreshNoticeBadge() {
        loadNoticeUnread();
    }

    private void updateNoticeBadge(long count) {
        if (tvNoticeBadge == null) return;
        if (count <= 0) {
            tvNoticeBadge.setVisibility(View.GONE);
        } else {
            tvNoticeBadge.setVisibility(View.VISIBLE);
            tvNoticeBadge.setText(count > 99 ? "99+" : String.valueOf(count));
        }
    }

    private boolean isAdmin() {
        String username = Session.getUsername();
        return username != null && username.equalsIgnoreCase("admin_demo");
    }

    public int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    private void resetNewForm() {
        editingNoteId = -1;
        savedSignature = "";
        etNoteTitle.setText("");
        etNoteContent.setText("");
        tvSaveError.setVisibility(View.GONE);
        applyNoteReadOnly(false, false);
    }

    /** 进入编辑模式：点列表项 → 填入内容 → 切到"写笔记"页，修改后自动保存。 */
    private void enterEditMode(Models.NoteItem note) {
        editingNoteId = note.id;
        etNoteTitle.setText(note.title == null ? "" : note.title);
        etNoteContent.setText(note.content == null ? "" : note.content);
        tvSaveError.setVisibility(View.GONE);
        savedSignature = signatureOf(note.title == null ? "" : note.title,
                note.content == null ? "" : note.content);
        applyNoteReadOnly(com.zalreto.zalreto.util.NoteLockStore.isLocked(this, note.id), false);
        showPage(PAGE_NEW);
    }

    private void applyNoteReadOnly(boolean readonly, boolean focusContent) {
        noteReadOnly = readonly;
        if (readonly) {
            etNoteTitle.setKeyListener(null);
            etNoteContent.setKeyListener(null);
            etNoteTitle.setCursorVisible(false);
            etNoteContent.setCursorVisible(false);
            etNoteTitle.clearFocus();
            etNoteContent.clearFocus();
            showSoftInput(etNoteContent, false);
        } else {
            etNoteTitle.setInputType(noteTitleInputType);
            etNoteTitle.setImeOptions(noteTitleImeOptions);
            etNoteContent.setInputType(noteContentInputType);
            etNoteContent.setImeOptions(noteContentImeOptions);
            etNoteTitle.setCursorVisible(true);
            etNoteContent.setCursorVisible(true);
        }
        if (btnNoteLock != null) {
            btnNoteLock.setImageResource(readonly ? R.drawable.ic_eye_open : R.drawable.ic_eye_closed);
            btnNoteLock.setColorFilter(ThemeManager.getPrimary());
            btnNoteLock.setContentDescription(getString(readonly ? R.string.home_note_unlock_desc : R.string.home_note_lock_desc));
        }
        if (!readonly && focusContent) {
            etNoteContent.postDelayed(new Runnable() {
                @Override public void run() {
                    if (isFinishing() || noteReadOnly) return;
                    etNoteContent.requestFocus();
                    showSoftInput(etNoteContent, true);
                }
            }, 150);
        }
    }

    private void toggleNoteReadOnly() {
        if (noteReadOnly) {
            applyNoteReadOnly(false, true);
            if (editingNoteId >= 0) com.zalreto.zalreto.util.NoteLockStore.setLocked(this, editingNoteId, false);
            Toast.makeText(this, getString(R.string.home_note_unlocked_toast), Toast.LENGTH_SHORT).show();
            return;
        }
        if (editingNoteId < 0 && !hasDraftContent()) {
            Toast.makeText(this, getString(R.string.home_note_lock_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        applyNoteReadOnly(true, false);
        if (editingNoteId >= 0) {
            com.zalreto.zalreto.util.NoteLockStore.setLocked(this, editingNoteId, true);
            Toast.makeText(this, getString(R.string.home_note_locked_toast), Toast.LENGTH_SHORT).show();
        } else {
            saveNewNoteForLock();
        }
    }

    private void saveNewNoteForLock() {
        String title = etNoteTitle.getText().toString().trim();
        String content = etNoteContent.getText().toString();
        if (title.isEmpty()) title = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        final String finalTitle = title;
        savedSignature = signatureOf(finalTitle, content);
        final android.content.Context appContext = getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                long newId = -1;
                String err = null;
                try { newId = ZalretoClient.getInstance().noteCreate(finalTitle, content); }
                catch (ZalretoException e) { err = e.getMessage(); }
                final long savedId = newId;
                final String finalErr = err;
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (savedId > 0) {
                            editingNoteId = savedId;
                            com.zalreto.zalreto.util.NoteLockStore.setLocked(HomeActivity.this, savedId, true);
                            ProfilePrefs.addWordCount(content.length());
                            if (!isFinishing()) loadAll();
                            Toast.makeText(HomeActivity.this, getString(R.string.home_note_locked_toast), Toast.LENGTH_SHORT).show();
                        } else {
                            savedSignature = "";
                            applyNoteReadOnly(false, false);
                            Toast.makeText(appContext, getString(R.string.home_auto_save_failed,
                                    finalErr == null ? "网络异常" : finalErr), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }


    @Override
    public void onBackPressed() {
        if (currentPage() == PAGE_NEW) {
            autoSaveDraftIfNeeded();
            resetNewForm();
            showPage(PAGE_NOTES);
        } else {
            autoSaveDraftIfNeeded();
            super.onBackPressed();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        mForeground = true;
        sAppForeground = true;
        sTodoPageVisible = currentPage() == PAGE_TODOS;
        try {
            if (com.zalreto.zalreto.floatball.FloatBallPrefs.isEnabled(this)
                    && Settings.canDrawOverlays(this)) {
                startFloatBallService();
            }
        } catch (Throwable t) {
            Log.e("HomeActivity", "float ball restore failed", t);
        }
        try {
            applyThemeColors();
            applyBottomNavWidth();
        } catch (Throwable t) {
            Log.e("HomeActivity", "applyTheme failed", t);
        }
        try {
            noteAdapter.notifyDataSetChanged();
            todoAdapter.notifyDataSetChanged();
            updateTodoBadge();
            checkTodoReminders();
            rescheduleReminderCheck();
            com.zalreto.zalreto.reminder.TodoReminderReceiver.scheduleAll(this, todos);
            com.zalreto.zalreto.widget.TodoWidgetProvider.notifyDataChanged(this);
            refreshFromServer();
        } catch (Throwable t) {
            Log.e("HomeActivity", "onResume refresh failed", t);
        }
        // 从系统设置页返回后，用户可能已开启未知源安装权限 → 补触发下载
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getPackageManager().canRequestPackageInstalls()
                && !TextUtils.isEmpty(mPendingHotUpdateUrl)) {
            String pendingUrl = mPendingHotUpdateUrl;
            String pendingSha256 = mPendingHotUpdateSha256;
            mPendingHotUpdateUrl = null;
            mPendingHotUpdateSha256 = "";
            startDownload(pendingUrl, pendingSha256);
        }
    }

    @Override protected void onPause() {
        super.onPause();
        mForeground = false;
        sAppForeground = false;
        sTodoPageVisible = false;
        // 切走 app / 返回桌面时静默保存草稿
        autoSaveDraftIfNeeded();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        applyTargetPageIntent(intent);
    }

    /* ---------- Notes ---------- */

    private boolean hasDraftContent() {
        boolean emptyTitle = etNoteTitle.getText().toString().trim().isEmpty();
        boolean emptyContent = etNoteContent.getText().toString().trim().isEmpty();
        return !emptyTitle || !emptyContent;
    }

    /**
     * 后台把"写笔记"页内容保存到云端（编辑中的笔记更新，否则新建）。
     * 内容未变化则跳过；失败时弹提示并清空签名以便下次重试。
     */
    private void autoSaveDraftIfNeeded() {
        String rawTitle = etNoteTitle.getText().toString().trim();
        String rawContent = etNoteContent.getText().toString();
        String content = rawContent.trim();
        if (rawTitle.isEmpty() && content.isEmpty()) return;
        String title = rawTitle.isEmpty()
                ? new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) : rawTitle;
        String saving = signatureOf(title, rawContent);
        if (saving.equals(savedSignature)) return;
        savedSignature = saving;
        final long id = editingNoteId;
        final android.content.Context appContext = getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                try {
                    long newId = -1;
                    if (id >= 0) {
                        ZalretoClient.getInstance().noteUpdate(id, title, rawContent);
                    } else {
                        newId = ZalretoClient.getInstance().noteCreate(title, rawContent);
                    }
                    final long savedId = newId;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // 新建成功且编辑器仍是这份草稿：记下新 id，之后的保存改为更新
                            if (savedId > 0 && editingNoteId < 0 && saving.equals(savedSignature)) {
                                editingNoteId = savedId;
                            }
                            // 保存成功才记字数，避免网络失败也涨
                            ProfilePrefs.addWordCount(rawContent.length());
                            // 写笔记后刷新笔记列表
                            if (!isFinishing()) loadAll();
                        }
                    });
                } catch (ZalretoException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            savedSignature = "";
                            Toast.makeText(appContext, getString(R.string.home_auto_save_failed,
                                    e.getMessage()), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    private static String signatureOf(String title, String content) {
        return title + "\u0000" + content;
    }

    private void confirmDeleteNote(final Models.NoteItem item) {
        new AlertDialog.Builder(this)
                .setTitle("删除笔记")
                .setMessage("确定删除该笔记吗？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { deleteNote(item); }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void deleteNote(final Models.NoteItem item) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    ZalretoClient.getInstance().noteDelete(item.id);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(HomeActivity.this, "已删除笔记", Toast.LENGTH_SHORT).show();
                            com.zalreto.zalreto.util.NoteLockStore.clear(HomeActivity.this, item.id);
                            loadAll();
                        }
                    });
                } catch (ZalretoException e) {
                    runOnUiThread(new Runnable() {
                        public void run() { Toast.makeText(HomeActivity.this, "删除失败：" + e.getMessage(), Toast.LENGTH_SHORT).show(); }
                    });
                }
            }
        }).start();
    }

    /* ---------- Todos ---------- */

    private void addTodo() {
        addTodo("", "");
    }

    private void addTodo(String remindAt) {
        addTodo(remindAt, "");
    }

    public void addTodo(final String remindAt, final String repeat) {
        final String text = etNewTodo.getText().toString().trim();
        if (TextUtils.isEmpty(text)) return;
        // 输入行收起+键盘收起 → 立即清空 → 发网络请求
        hideTodoInputRow();
        etNewTodo.setText("");
        new Thread(new Runnable() {
            public void run() {
                try {
                    long newId = ZalretoClient.getInstance().todoCreate(text, false, remindAt, repeat);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (newId > 0 && !TextUtils.isEmpty(repeat)) setRepeatPref(newId, repeat);
                            loadAll();
                            // 创建带提醒的待办时，确认权限是否真能提醒
                            if (!TextUtils.isEmpty(remindAt)) ensureReminderCapability();
                        }
                    });
                } catch (ZalretoException e) {
                    runOnUiThread(new Runnable() {
                        public void run() { Toast.makeText(HomeActivity.this, "添加失败：" + e.getMessage(), Toast.LENGTH_SHORT).show(); }
                    });
                }
            }
        }).start();
    }

    /** 待办 FAB 点开输入行，聚焦输入框并弹键盘。 */
    private void showTodoInputRow() {
        if (todoInputRow != null) todoInputRow.setVisibility(View.VISIBLE);
        // 给待办列表顶部让出输入行空间
        shiftTodoListForInputRow(true);
        etNewTodo.requestFocus();
        showSoftInput(etNewTodo, true);
    }

    /** 待办输入行隐藏（发送后/切页时调用）。 */
    private void hideTodoInputRow() {
        if (todoInputRow != null) todoInputRow.setVisibility(View.GONE);
        shiftTodoListForInputRow(false);
        etNewTodo.clearFocus();
        // 显式收起键盘，不只靠 clearFocus
        showSoftInput(etNewTodo, false);
        etNewTodo.setText("");
    }

    /** 待办列表顶部 margin 跟随输入行显隐调整。 */
    private void shiftTodoListForInputRow(boolean visible) {
        int topMargin = visible ? dp(60) : 0;
        if (srlTodos != null) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) srlTodos.getLayoutParams();
            lp.topMargin = topMargin;
            srlTodos.setLayoutParams(lp);
        }
        if (tvTodosEmpty != null) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tvTodosEmpty.getLayoutParams();
            lp.topMargin = topMargin + dp(72);
            tvTodosEmpty.setLayoutParams(lp);
        }
    }

    /** 点 ⏰：先用 DatePickerDialog 选日期，再弹时间 + 重复设置对话框。 */
    private void showReminderDialog() {
        if (TextUtils.isEmpty(etNewTodo.getText().toString().trim())) {
            Toast.makeText(this, "请先输入待办内容", Toast.LENGTH_SHORT).show();
            return;
        }
        final Calendar now = Calendar.getInstance();
        int memoYear = now.get(Calendar.YEAR);
        int memoMonth = now.get(Calendar.MONTH);
        int memoDay = now.get(Calendar.DAY_OF_MONTH);
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                showTimeRepeatDialog(year, month + 1, dayOfMonth);   // month 是 0-11
            }
        }, memoYear, memoMonth, memoDay).show();
    }

    /** 选好日期后弹：时间 + 重复 + 确定/取消。 */
    private void showTimeRepeatDialog(final int year, final int month, final int day) {
        final Calendar now = Calendar.getInstance();
        final View view = getLayoutInflater().inflate(R.layout.dialog_remind_setting, null);
        final TimePicker tp = view.findViewById(R.id.tpRemindTime);
        if (tp != null) { tp.setIs24HourView(true); tp.setHour(now.get(Calendar.HOUR_OF_DAY)); tp.setMinute(now.get(Calendar.MINUTE)); }
        final android.widget.Spinner spRepeat = view.findViewById(R.id.spRepeat);
        final String[] labels = {getString(R.string.home_repeat_once), getString(R.string.home_repeat_day),
                getString(R.string.home_repeat_week), getString(R.string.home_repeat_month),
                getString(R.string.home_repeat_year)};
        // 「仅一次」对应空重复值
        final String[] values = {"", labels[1], labels[2], labels[3], labels[4]};
        if (spRepeat != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spRepeat.setAdapter(adapter);
            spRepeat.setSelection(0);
        }
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.home_remind_setting_title)
                .setView(view)
                .create();
        dialog.show();
        view.findViewById(R.id.btnRemindCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dialog.dismiss(); }
        });
        view.findViewById(R.id.btnRemindConfirm).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int hour = now.get(Calendar.HOUR_OF_DAY);
                int minute = now.get(Calendar.MINUTE);
                if (tp != null) { hour = tp.getHour(); minute = tp.getMinute(); }
                int selIdx = spRepeat == null ? 0 : spRepeat.getSelectedItemPosition();
                int safeIdx = Math.max(0, Math.min(selIdx, values.length - 1));
                final String remindAt = String.format(Locale.CHINA, "%04d-%02d-%02d %02d:%02d:00",
                        year, month, day, hour, minute);
                final String repeat = values[safeIdx];
                dialog.dismiss();
                addTodo(remindAt, repeat);
            }
        });
    }

    private void toggleTodo(final Models.TodoItem item, final boolean done) {
        // 本地立即更新 UI，不等服务器返回，失败再 loadAll 回滚
        java.util.Collections.sort(shownTodos, TODO_DONE_COMPARATOR);
        todoAdapter.notifyDataSetChanged();
        updateTodoBadge();
        new Thread(new Runnable() {
            public void run() {
                try {
                    ZalretoClient.getInstance().todoUpdate(item.id, item.text, done, item.remindAt, item.repeat);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (done) {
                                TodoReminderReceiver.cancel(HomeActivity.this, item.id);
                            } else if (!TextUtils.isEmpty(item.remindAt) && parseRemindMs(item.remindAt) > System.currentTimeMillis()
                                    && !TodoReminderReceiver.isReminded(HomeActivity.this, item.id)) {
                                TodoReminderReceiver.scheduleOne(HomeActivity.this, item.id, item.text, item.remindAt, parseRemindMs(item.remindAt));
                            }
                            rescheduleReminderCheck();
                            refreshFromServer();
                        }
                    });
                } catch (ZalretoException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(HomeActivity.this, "更新失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            loadAll();
                        }
                    });
                }
            }
        }).start();
    }

    /** 更新待办页 Tab 右上角未完成数（>0 显示，=0 隐藏）。 */
    private void updateTodoBadge() {
        if (tabTodoBadge == null) return;
        int undone = 0;
        for (Models.TodoItem it : todos) if (!it.done) undone++;
        if (undone <= 0) tabTodoBadge.setVisibility(View.GONE);
        else { tabTodoBadge.setText(String.valueOf(undone)); tabTodoBadge.setVisibility(View.VISIBLE); }
    }

    /**
     * 待办详情：原句 / 创建时间 / 提醒时间 / 完成时间 / 进度，可追加进度（自动拼时间）。
     * 底部 保存进度 + 设置/修改提醒 + 关闭。
     */
    private void showTodoDetailDialog(final Models.TodoItem item) {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("待办详情")
                .setView(R.layout.dialog_todo_detail)
                .create();
        dialog.show();

        TextView tvDetailEvent = dialog.findViewById(R.id.tvDetailEvent);
        TextView tvDetailCreated = dialog.findViewById(R.id.tvDetailCreated);
        final TextView tvDetailRemind = dialog.findViewById(R.id.tvDetailRemind);
        TextView tvDetailCompleted = dialog.findViewById(R.id.tvDetailCompleted);
        TextView tvDetailProgress = dialog.findViewById(R.id.tvDetailProgress);
        final EditText etDetailProgress = dialog.findViewById(R.id.etDetailProgress);

        tvDetailEvent.setText(item.text == null ? "" : item.text);
        tvDetailCreated.setText(TextUtils.isEmpty(item.createdAt) ? "—" : item.createdAt);
        tvDetailRemind.setText(TextUtils.isEmpty(item.remindAt) ? "未设置"
                : item.remindAt + (TextUtils.isEmpty(item.repeat) ? "" : "（" + item.repeat + "）"));
        tvDetailCompleted.setText(TextUtils.isEmpty(item.completedAt)
                ? (item.done ? "已完成（时间未记录）" : "未完成") : item.completedAt);
        tvDetailProgress.setText(TextUtils.isEmpty(item.progress) ? "暂无" : item.progress);
        // 输入框始终留空，新增进度逐条拼时间后缀到 progress 尾部
        etDetailProgress.setText("");
        etDetailProgress.setHint("输入目前事情进展");

        dialog.findViewById(R.id.btnDetailSave).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { saveDetailProgress(dialog, etDetailProgress, item); }
        });
        dialog.findViewById(R.id.btnDetailClose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dialog.dismiss(); }
        });

        // 设置/修改提醒：日期 + 时间两步选择器（DatePickerDialog → TimePickerDialog）
        dialog.findViewById(R.id.btnDetailRemind).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar now = Calendar.getInstance();
                if (!TextUtils.isEmpty(item.remindAt)) {
                    try { now.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(item.remindAt)); }
                    catch (Exception ignored) { }
                }
                final int curYear = now.get(Calendar.YEAR);
                final int curMonth = now.get(Calendar.MONTH);
                final int curDay = now.get(Calendar.DAY_OF_MONTH);
                final int curHour = now.get(Calendar.HOUR_OF_DAY);
                final int curMinute = now.get(Calendar.MINUTE);
                new DatePickerDialog(HomeActivity.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker picker, int year, int monthOfYear, int dayOfMonth) {
                        new TimePickerDialog(HomeActivity.this, new TimePickerDialog.OnTimeSetListener() {
                            public void onTimeSet(android.widget.TimePicker tp, int hourOfDay, int minute) {
                                String remindAt = String.format(Locale.CHINA, "%04d-%02d-%02d %02d:%02d:00",
                                        year, monthOfYear + 1, dayOfMonth, hourOfDay, minute);
                                saveDetailRemind(item, tvDetailRemind, remindAt);
                            }
                        }, curHour, curMinute, true).show();
                    }
                }, curYear, curMonth, curDay).show();
            }
        });
    }

    /** 把 etDetailProgress 已填内容拼时间后追加进 item.progress 并上传。输入为空静默关闭。 */
    private void saveDetailProgress(AlertDialog dialog, final EditText etDetailProgress, final Models.TodoItem item) {
        String input = etDetailProgress.getText().toString().trim();
        if (TextUtils.isEmpty(input)) {
            dialog.dismiss();
            return;
        }
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        String oldProgress = item.progress == null ? "" : item.progress;
        final String newProgress = TextUtils.isEmpty(oldProgress)
                ? input + " " + timestamp
                : oldProgress + "\n" + input + " " + timestamp;
        dialog.dismiss();
        new Thread(new Runnable() {
            public void run() {
                try {
                    ZalretoClient.getInstance().todoUpdateProgress(item.id, item.text, item.done, newProgress);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            item.progress = newProgress;
                            etDetailProgress.setText(""); // 重置字段供下次追加
                            todoAdapter.notifyDataSetChanged();
                            Toast.makeText(HomeActivity.this, "进度已保存", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (ZalretoException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(HomeActivity.this, "保存失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /** 把设置/修改的提醒时间写进 item.remindAt，并重新调度提醒。 */
    private void saveDetailRemind(final Models.TodoItem item, final TextView tvDetailRemind, final String remindAt) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    ZalretoClient.getInstance().todoUpdate(item.id, item.text, item.done, remindAt, item.repeat);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            clearNextRemindPref(item.id); // 用户手动改时间，清掉本地 next 记录
                            item.remindAt = remindAt;
                            tvDetailRemind.setText(remindAt);
                            if (item.done) {
                                TodoReminderReceiver.cancel(HomeActivity.this, item.id);
                            } else if (parseRemindMs(remindAt) > System.currentTimeMillis()) {
                                TodoReminderReceiver.scheduleOne(HomeActivity.this, item.id, item.text, remindAt, parseRemindMs(remindAt));
                                rescheduleReminderCheck();
                            } else {
                                TodoReminderReceiver.cancel(HomeActivity.this, item.id);
                            }
                            todoAdapter.notifyDataSetChanged();
                            Toast.makeText(HomeActivity.this, "提醒已设置", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (ZalretoException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(HomeActivity.this, "设置提醒失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    private void confirmDeleteTodo(final Models.TodoItem item) {
        new AlertDialog.Builder(this)
                .setTitle("删除待办")
                .setMessage("确定删除该待办吗？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { deleteTodo(item); }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void deleteTodo(final Models.TodoItem item) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    ZalretoClient.getInstance().todoDelete(item.id);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            TodoReminderReceiver.cancel(HomeActivity.this, item.id);
                            clearRepeatPref(item.id);
                            Toast.makeText(HomeActivity.this, "已删除待办", Toast.LENGTH_SHORT).show();
                            loadAll();
                        }
                    });
                } catch (ZalretoException e) {
                    runOnUiThread(new Runnable() {
                        public void run() { Toast.makeText(HomeActivity.this, "删除失败：" + e.getMessage(), Toast.LENGTH_SHORT).show(); }
                    });
                }
            }
        }).start();
    }

    /* ---------- 提醒 ---------- */

    private void requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        REQ_NOTIFICATION_PERMISSION);
            }
        }
    }

    /** 创建待办提醒时检测提醒所需权限，缺失则提示引导。
     *  定时提醒需同时满足：通知权限、通知渠道未被关、精确闹钟(12+)，缺一则到点无法显示。 */
    private void ensureReminderCapability() {
        try {
            if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                Toast.makeText(this, "通知权限未开启，后台提醒将无法显示，请前往系统设置开启",
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = getSystemService(NotificationManager.class);
                NotificationChannel ch = nm.getNotificationChannel(TODO_REMINDER_CHANNEL);
                if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    Toast.makeText(this, "「待办提醒」通知渠道已被关闭，请前往应用通知设置开启",
                            Toast.LENGTH_LONG).show();
                    return;
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (!am.canScheduleExactAlarms()) {
                    Toast.makeText(this, "为保证准时提醒，请允许「闹钟和提醒」权限",
                            Toast.LENGTH_LONG).show();
                    startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:" + getPackageName())));
                }
            }
        } catch (Exception ignored) {}
    }

    private static long parseRemindMs(String remindAt) {
        try { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(remindAt).getTime(); }
        catch (Exception e) { return 0L; }
    }

    /** 检查未完成待办中是否有到期且未提醒过的，有则提醒。 */
    private void checkTodoReminders() {
        if (todos.isEmpty()) return;
        long nowMs = System.currentTimeMillis();
        for (Models.TodoItem it : todos) {
            if (it.done) continue;
            if (TextUtils.isEmpty(it.remindAt)) continue;
            long ms = parseRemindMs(it.remindAt);
            if (ms <= 0 || ms > nowMs) continue;
            if (!isReminded(it.id)) remindTodo(it);
        }
        // 清理已完成待办的 id，防止无限增长
        java.util.Set<String> reminded;
        try { reminded = new java.util.HashSet<>(remindPrefs().getStringSet(KEY_REMINDED_IDS, new java.util.HashSet<String>())); }
        catch (Throwable t) { reminded = new java.util.HashSet<>(); }
        boolean dirty = false;
        for (Models.TodoItem it : todos) {
            if (it.done && reminded.remove(String.valueOf(it.id))) dirty = true;
        }
        if (dirty) remindPrefs().edit().putStringSet(KEY_REMINDED_IDS, reminded).apply();
    }

    /** 按最早的未提醒到期时间调度下一次前台检查。 */
    private void rescheduleReminderCheck() {
        if (mReminderHandler == null || mReminderRunnable == null) return;
        mReminderHandler.removeCallbacks(mReminderRunnable);
        long now = System.currentTimeMillis();
        long earliest = 0;
        for (Models.TodoItem it : todos) {
            if (it.done || TextUtils.isEmpty(it.remindAt) || isReminded(it.id)) continue;
            long ms = parseRemindMs(it.remindAt);
            if (ms > now && (earliest == 0 || ms < earliest)) earliest = ms;
        }
        if (earliest > 0) {
            mReminderHandler.postDelayed(mReminderRunnable, earliest - now + 500);
        }
    }

    private void remindTodo(Models.TodoItem item) {
        markReminded(item.id);
        // 记录一份提醒，供公告列表展示并同步到服务器
        TodoNoticeStore.syncEntryToServer(this, TodoNoticeStore.add(this, item.id, item.text, item.remindAt));
        refreshNoticeBadge();   // 立刻刷新公告角标
        if (mForeground) {
            // 前台：响铃震动 + 弹窗
            playReminderSoundAndVibrate();
            showTodoReminderDialog(item);
        } else {
            // 后台：弹系统通知，点通知直达待办页
            sendTodoReminderNotification(item);
        }
    }

    /** 前台到点弹窗提醒。 */
    public void showTodoReminderDialog(Models.TodoItem item) {
        showTodoReminderDialog(item.text);
    }

    /** 按待办文本弹出提醒对话框。 */
    public void showTodoReminderDialog(String todoText) {
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this)
                .setTitle("待办倒计时已结束")
                .setMessage("「" + todoText + "」倒计时已归零，请注意处理。")
                .setPositiveButton("知道了", null)
                .setCancelable(true)
                .show();
    }

    /**
     * 前台到点响铃 + 震动，使用系统默认通知音。
     */
    public void playReminderSoundAndVibrate() {
        // 铃声：系统默认通知铃声；失败静默
        try {
            android.media.Ringtone ringtone = android.media.RingtoneManager.getRingtone(this,
                    android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);
            if (ringtone != null) ringtone.play();
        } catch (Exception ignored) { }
        // 震动：0→400ms→200ms→400ms；失败静默
        try {
            android.os.Vibrator vibrator = (android.os.Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                long[] pattern = { 0, 400, 200, 400 };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(android.os.VibrationEffect.createWaveform(pattern, -1));
                } else {
                    vibrator.vibrate(pattern, -1);
                }
            }
        } catch (Exception ignored) { }
    }

    /** 后台/锁屏时弹系统通知：点通知直达待办页。 */
    private void sendTodoReminderNotification(Models.TodoItem item) {
        try {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra(EXTRA_TARGET_PAGE, PAGE_TODOS);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pi = PendingIntent.getActivity(this, (int) item.id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, TODO_REMINDER_CHANNEL)
                    .setSmallIcon(R.drawable.ic_tab_todo)
                    .setContentTitle("待办倒计时已结束")
                    .setContentText(item.text)
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify((int) item.id, builder.build());
        } catch (Exception ignored) { }
    }

    private void applyTargetPageIntent(Intent intent) {
        if (intent == null) return;
        int page = intent.getIntExtra(EXTRA_TARGET_PAGE, -1);
        if (page == PAGE_TODOS) showPage(PAGE_TODOS);
    }

    public android.content.SharedPreferences repeatPrefs() {
        if (mRepeatPrefs == null) mRepeatPrefs = getSharedPreferences(PREFS_TODO_REPEAT, Context.MODE_PRIVATE);
        return mRepeatPrefs;
    }

    private String getRepeatPref(long id) {
        return repeatPrefs().getString(String.valueOf(id), "");
    }

    private void setRepeatPref(long id, String repeat) {
        repeatPrefs().edit().putString(String.valueOf(id), repeat == null ? "" : repeat).apply();
    }

    private void clearRepeatPref(long id) {
        repeatPrefs().edit().remove(String.valueOf(id)).apply();
    }

    private String getNextRemindPref(long id) {
        return repeatPrefs().getString(String.valueOf(id) + "_next", "");
    }

    private void setNextRemindPref(long id, String next) {
        repeatPrefs().edit().putString(String.valueOf(id) + "_next", next == null ? "" : next).apply();
    }

    private void clearNextRemindPref(long id) {
        repeatPrefs().edit().remove(String.valueOf(id) + "_next").apply();
    }

    /**
     * 重复提醒推进后回调：把本地 todos 里该事项的 remindAt 更新为下次提醒时间，
     * 刷新列表并重新调度前台检查。
     */
    public void onRepeatAdvanced(long id, String nextRemindAt) {
        if (nextRemindAt == null) return;
        for (Models.TodoItem it : todos) {
            if (it.id == id) it.remindAt = nextRemindAt;
        }
        if (todoAdapter != null) todoAdapter.notifyDataSetChanged();
        rescheduleReminderCheck();
    }

    /** 用本地保存的重复设置和下次提醒时间覆盖服务端数据。 */
    private void mergeRepeatFromPrefs(List<Models.TodoItem> list) {
        if (list == null) return;
        for (Models.TodoItem it : list) {
            if (it.id > 0) {
                it.repeat = getRepeatPref(it.id);
                String next = getNextRemindPref(it.id);
                if (!TextUtils.isEmpty(next)) it.remindAt = next;
            }
        }
    }

    /* ---------- 已提醒事项 id 集合（SharedPreferences） ---------- */

    private android.content.SharedPreferences remindPrefs() {
        if (mRemindPrefs == null) mRemindPrefs = getSharedPreferences(PREFS_TODO_REMIND, Context.MODE_PRIVATE);
        return mRemindPrefs;
    }

    private boolean isReminded(long id) {
        try {
            return remindPrefs().getStringSet(KEY_REMINDED_IDS, new HashSet<String>()).contains(String.valueOf(id));
        } catch (Throwable t) {
            return false;
        }
    }

    private void markReminded(long id) {
        java.util.Set<String> set;
        try {
            set = new HashSet<String>(remindPrefs().getStringSet(KEY_REMINDED_IDS, new HashSet<String>()));
        } catch (Throwable t) {
            set = new HashSet<String>();
        }
        set.add(String.valueOf(id));
        remindPrefs().edit().putStringSet(KEY_REMINDED_IDS, set).apply();
    }

    /* ---------- 笔记展示辅助 ---------- */

    /** 列表时间：优先 createdAt，否则 updatedAt，都没有显示 "--"。 */
    private static String timeOf(Models.NoteItem note) {
        String time = note.createdAt;
        if (TextUtils.isEmpty(time)) time = note.updatedAt;
        return TextUtils.isEmpty(time) ? "--" : time;
    }

    /** 无标题时从正文推导：换行压成空格，超过 20 字截断。 */
    private static String deriveTitleFromContent(String content) {
        if (content == null) return "";
        String flat = content.trim();
        if (flat.isEmpty()) return "";
        flat = flat.replace('\n', ' ');
        return flat.length() <= 20 ? flat : flat.substring(0, 20) + "…";
    }

    private static String titleForList(Models.NoteItem note) {
        if (!TextUtils.isEmpty(note.title)) return note.title;
        String derived = deriveTitleFromContent(note.content);
        return derived.isEmpty() ? "(无标题)" : derived;
    }

    private static String summaryOf(Models.NoteItem note) {
        String content = note.content == null ? "" : note.content.trim();
        if (content.isEmpty()) return "(无内容)";
        // 扁平化成一行摘要，避免多行正文撑破 item
        content = content.replace('\n', ' ');
        return content.length() <= 60 ? content : content.substring(0, 60) + "…";
    }

    @Override protected void onDestroy() {
        if (mDownloadRegistered) {
            try { unregisterReceiver(mDownloadReceiver); } catch (Exception ignored) {}
            mDownloadRegistered = false;
        }
        sAppForeground = false;
        if (mReminderHandler != null) {
            mReminderHandler.removeCallbacksAndMessages(null);
            mReminderHandler = null;
        }
        if (sInstance == this) sInstance = null;
        super.onDestroy();
    }

    /** 返回当前进程内的 HomeActivity 实例，未创建或已销毁则为 null。 */
    public static HomeActivity getInstance() { return sInstance; }

    /** HomeActivity 是否在前台。 */
    public static boolean isAppForeground() { return sAppForeground; }

    /** 待办页是否正在前台显示。 */
    public static boolean isTodoPageVisible() { return sTodoPageVisible; }

    private static HomeActivity sInstance;
    private static volatile boolean sAppForeground;
    private static volatile boolean sTodoPageVisible;
    private Runnable mReminderRunnable;
    private Handler mReminderHandler;

    /* ---------- Adapters ---------- */

    private final class NoteAdapter extends BaseAdapter {
        public int getCount() { return shownNotes.size(); }
        public Object getItem(int i) { return shownNotes.get(i); }
        public long getItemId(int i) { return shownNotes.get(i).id; }
        public View getView(final int pos, android.view.View convertView, ViewGroup parent) {
            try {
                View v = convertView;
                if (v == null) v = getLayoutInflater().inflate(R.layout.item_note, parent, false);
                final Models.NoteItem item = shownNotes.get(pos);
                TextView tvTime = v.findViewById(R.id.tvTime);
                TextView tvTitle = v.findViewById(R.id.tvTitle);
                TextView tvSummary = v.findViewById(R.id.tvSummary);
                tvTime.setText(timeOf(item));
                tvTitle.setText(titleForList(item));
                tvSummary.setText(summaryOf(item));
                v.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) { enterEditMode(item); }
                });
                v.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View view) { confirmDeleteNote(item); return true; }
                });
                return v;
            } catch (Throwable t) {
                Log.e("HomeActivity", "note item render error", t);
                TextView tv = new TextView(HomeActivity.this);
                tv.setText("（渲染失败）");
                return tv;
            }
        }
    }

    public final class TodoAdapter extends BaseAdapter {
        public int getCount() { return shownTodos.size(); }
        public Object getItem(int i) { return shownTodos.get(i); }
        public long getItemId(int i) { return shownTodos.get(i).id; }
        public View getView(int pos, android.view.View convertView, ViewGroup parent) {
            try {
                View v = convertView;
                if (v == null) v = getLayoutInflater().inflate(R.layout.item_todo, parent, false);
                // 白底 22dp 圆角行，主题色描边
                com.zalreto.zalreto.util.ThemeManager.Theme theme = com.zalreto.zalreto.util.ThemeManager.getTheme();
                android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
                bg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
                bg.setColor(0xFFFFFFFF);
                bg.setStroke(dp(1), theme.primaryBorder);
                bg.setCornerRadius(dp(22));
                v.setBackground(bg);
                final Models.TodoItem item = shownTodos.get(pos);
                CheckBox cb = v.findViewById(R.id.cbDone);
                TextView tvText = v.findViewById(R.id.tvText);
                TextView tvRemind = v.findViewById(R.id.tvRemind);
                // 复选框 tint 跟随主题
                cb.setButtonTintList(android.content.res.ColorStateList.valueOf(com.zalreto.zalreto.util.ThemeManager.getPrimary()));
                cb.setChecked(item.done);
                tvText.setText(item.text == null ? "" : item.text);
                // 完成态：划线 + 灰色
                if (item.done) {
                    tvText.setPaintFlags(tvText.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
                    tvText.setTextColor(0xFF94A6BE);
                } else {
                    tvText.setPaintFlags(tvText.getPaintFlags() & ~android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
                    tvText.setTextColor(0xFF203A5C);
                }
                // 提醒状态：已完成显示"完成"，有提醒显示倒计时/超时
                bindRemindText(item, tvRemind);
                // 点圆圈切换完成
                cb.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        boolean checked = ((CheckBox) view).isChecked();
                        item.done = checked;
                        toggleTodo(item, checked);
                    }
                });
                // 点文字看详情；长按删除
                tvText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) { showTodoDetailDialog(item); }
                });
                tvText.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View view) { confirmDeleteTodo(item); return true; }
                });
                // 整行长按也删
                v.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View view) { confirmDeleteTodo(item); return true; }
                });
                return v;
            } catch (Throwable t) {
                Log.e("HomeActivity", "todo item render error", t);
                TextView tv = new TextView(HomeActivity.this);
                tv.setText("（渲染失败）");
                return tv;
            }
        }

        /** 倒计时：把相对提醒时间写到 tvRemind（超时红色，未到绿色）；已完成显示"完成"。 */
        private void bindRemindText(Models.TodoItem item, TextView tvRemind) {
            if (item.done) {
                tvRemind.setText("完成");
                tvRemind.setTextColor(0xFF94A6BE);
                tvRemind.setVisibility(View.VISIBLE);
                return;
            }
            if (TextUtils.isEmpty(item.remindAt)) {
                tvRemind.setVisibility(View.GONE);
                return;
            }
            try {
                long remindMs = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA)
                        .parse(item.remindAt).getTime();
                long diff = remindMs - System.currentTimeMillis();
                String label;
                boolean overdue = diff < 0;
                long absDiff = Math.abs(diff);
                long absDays = absDiff / DateUtils.DAY_IN_MILLIS;
                long absHours = absDiff / DateUtils.HOUR_IN_MILLIS;
                if (absHours < 24) {
                    label = overdue ? "超时" + absHours + "小时" : "倒计" + absHours + "小时";
                } else {
                    label = overdue ? "超时" + absDays + "日" : "倒计" + absDays + "日";
                }
                tvRemind.setText(TextUtils.isEmpty(item.repeat) ? label : (label + " · " + item.repeat));
                tvRemind.setTextColor(overdue ? 0xFFE53935 : 0xFF43A047);
                tvRemind.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                tvRemind.setVisibility(View.GONE);
            }
        }
    }
}
