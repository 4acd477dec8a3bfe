package app.callbacks;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.overlay.MiscUtil;
import app.theme.AppUtils;
import app.theme.SessionManager;
import graphics.DrawableFactory;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.floatball.FloatBallService;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.ui.AccountManageActivity;
import com.zalreto.zalreto.ui.AdminFeedbackActivity;
import com.zalreto.zalreto.ui.FeedbackActivity;
import com.zalreto.zalreto.ui.GeneralSettingsActivity;
import com.zalreto.zalreto.ui.HomeActivity;
import com.zalreto.zalreto.ui.MainActivity;
import com.zalreto.zalreto.ui.NoticesActivity;
import com.zalreto.zalreto.ui.PublishNoticeActivity;
import com.zalreto.zalreto.ui.RecycleActivity;
import com.zalreto.zalreto.ui.ThemePickerActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** 首页按钮点击 */
public final class HomeClickListener implements View.OnClickListener {
    public final int action;
    public final HomeActivity activity;

    public HomeClickListener(HomeActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            // Hides the keyboard and empties the search box, then reapplies an empty search.
            case 0:
                activity.toggleKeyboard(activity.searchInput, false);
                activity.searchInput.setText("");
                activity.applySearch("");
                return;
            case 1:
                if (Build.VERSION.SDK_INT >= 33) { //Android 13+
                    // If the image read permission is missing, it is requested with code 2001 and
                    // the tap ends there. pickAvatar runs only when the permission is already
                    // granted.
                    if (activity.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                        activity.requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 2001);
                        return;
                    }
                } else {
                    if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2001);
                        return;
                    }
                }
                activity.pickAvatar();
                return;
            case 2:
                activity.startActivity(new Intent(activity, NoticesActivity.class));
                return;
            case 3:
                activity.startActivity(new Intent(activity, PublishNoticeActivity.class));
                return;
            case 4:
                activity.startActivity(new Intent(activity, GeneralSettingsActivity.class));
                return;
            case 5:
                activity.startActivity(new Intent(activity, ThemePickerActivity.class));
                return;
            // Logout: stops FloatBallService, clears the cached avatar, wipes the encrypted
            // session and the client token, then opens MainActivity. NEW_TASK together with
            // CLEAR_TASK removes every earlier activity from the task before this one finishes.
            case 6:
                activity.stopService(new Intent(activity, FloatBallService.class));
                MiscUtil.clearAvatar();
                SessionManager.clearEncryptedSession();
                ZalretoClient.getInstance().setToken("");
                Intent loginIntent = new Intent(activity, MainActivity.class);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(loginIntent);
                activity.finish();
                return;
            case 7:
                // Admins get the admin feedback screen and everyone else gets the regular one.
                if (SessionManager.isAdmin()) {
                    activity.startActivity(new Intent(activity, AdminFeedbackActivity.class));
                } else {
                    activity.startActivity(new Intent(activity, FeedbackActivity.class));
                }
                return;
            case 8:
                activity.startActivity(new Intent(activity, RecycleActivity.class));
                return;
            case 9:
                {
                    View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_about, null);
                    TextView appView = dialogView.findViewById(R.id.tvAboutApp);
                    appView.setText(activity.getString(R.string.profile_about_app, "2.2.90"));
                    //关于-邮箱
                    dialogView.findViewById(R.id.tvAboutEmail).setOnClickListener(new HomeClickListener(activity, 11));
                    //关于_网站:点击链接
                    TextView website = dialogView.findViewById(R.id.tvAboutWebsite);
                    // LinkMovementMethod makes links in the website text respond to taps.
                    website.setMovementMethod(LinkMovementMethod.getInstance());

                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setView(dialogView)
                            .setNegativeButton(R.string.common_cancel, null)
                            .create();
                    // The window is checked for null before the rounded background is applied.
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setBackgroundDrawable(new RoundedBackgroundDrawable(activity));
                    }
                    dialog.show();
                }
                return;
            case 10:
                activity.startActivity(new Intent(activity, AccountManageActivity.class));
                return;
            case 11:
                {
                    String email = activity.getString(R.string.profile_about_email_text);
                    try {
                        // Opens a mail app addressed to the configured email. If no app can handle
                        // mailto, a toast is shown instead.
                        Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
                        mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(mailIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(activity, R.string.profile_about_no_mail_app, Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            case 12:
                // When locked, the note is unlocked in the UI, and also in storage when an
                // existing note is being edited (editingNoteId >= 0).
                if (activity.noteLocked) {
                    activity.setNoteLocked(false, true);
                    if (activity.editingNoteId >= 0) {
                        AppUtils.setNoteLocked(activity, activity.editingNoteId, false);
                    }
                    Toast.makeText(activity, activity.getString(R.string.home_note_unlocked_toast), Toast.LENGTH_SHORT).show();
                } else {
                    // Locking needs either an existing note or a draft. Otherwise a toast is shown
                    // and nothing changes.
                    boolean hasContent = activity.editingNoteId >= 0 || activity.hasNoteDraft();
                    if (!hasContent) {
                        Toast.makeText(activity, activity.getString(R.string.home_note_lock_empty), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    activity.setNoteLocked(true, false);
                    if (activity.editingNoteId >= 0) {
                        AppUtils.setNoteLocked(activity, activity.editingNoteId, true);
                        Toast.makeText(activity, activity.getString(R.string.home_note_locked_toast), Toast.LENGTH_SHORT).show();
                    } else {
                        String title = DrawableFactory.textOf(activity.noteTitleInput);
                        String content = activity.noteContentInput.getText().toString();
                        // A new note with an empty title gets today's date in yyyy-MM-dd format as
                        // its title.
                        if (title.isEmpty()) {
                            title = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                                    .format(new Date());
                        }
                        // Refuses to start a second create while a save is already running.
                        if (activity.saving) {
                            Toast.makeText(activity, activity.getString(R.string.home_auto_save_failed, "正在保存，请稍后重试"),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // lastSaveKey and saving are set on the UI thread before the thread
                        // starts, so a second tap during the save hits the check above.
                        activity.lastSaveKey = HomeActivity.joinKey(title, content);
                        activity.saving = true;
                        // The current editVersion is captured and handed to NoteCreateRunnable
                        // together with the title, the content and the application context.
                        final int snap = activity.editVersion;
                        final Context ctx = activity.getApplicationContext();
                        new Thread(new NoteCreateRunnable(activity, title, content,
                                snap, ctx)).start();
                    }
                }
                return;
            case 13:
                activity.showPage(0);
                return;
            case 14:
                activity.showPage(1);
                return;
            case 15:
                // Any draft is saved before the editor is reset, so its content is not lost when
                // switching to page 2.
                if (activity.hasNoteDraft()) {
                    activity.saveNoteDraft();
                }
                activity.showPage(2);
                activity.resetNoteEditor();
                return;
            case 16:
                activity.showPage(3);
                return;
            case 17:
                View row = activity.todoInputRow;
                if (row != null) {
                    row.setVisibility(View.VISIBLE);
                }
                activity.adjustTopMargins(true);
                activity.newTodoInput.requestFocus();
                activity.toggleKeyboard(activity.newTodoInput, true);
                return;
            default:
                String raw = activity.newTodoInput.getText().toString().trim();
                if (TextUtils.isEmpty(raw)) {
                    Toast.makeText(activity, "请先输入待办内容", Toast.LENGTH_SHORT).show();
                } else {
                    // The date picker opens on today. Calendar.MONTH is zero-based, which is the
                    // form DatePickerDialog expects. RemindDateSetListener receives the chosen
                    // date.
                    Calendar today = Calendar.getInstance();
                    int year = today.get(Calendar.YEAR);
                    int month = today.get(Calendar.MONTH);
                    int day = today.get(Calendar.DAY_OF_MONTH);
                    new DatePickerDialog(activity, new RemindDateSetListener(activity), year, month, day).show();
                }
        }
    }
}
