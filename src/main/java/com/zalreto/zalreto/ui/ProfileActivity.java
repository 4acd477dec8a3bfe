/*
 * Shows the signed-in user's profile screen: name, avatar, usage stats, a notice badge, a
 * float-ball switch, theme colours and links to the other settings screens. Each refresh starts a
 * background thread that calls the shared client singleton and hands the result to the UI thread
 * with runOnUiThread. onCreate binds views and listeners and loads the profile once; onResume
 * repeats the float-ball check and all loads, so the first start runs both. The Session and the
 * client token must agree: onCreate copies the token into the client, and logout clears both. The
 * avatar flows from the gallery into AvatarCache, then to the server, then back to the ImageView.
 */
package com.zalreto.zalreto.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.floatball.FloatBallPrefs;
import com.zalreto.zalreto.floatball.FloatBallService;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.util.AvatarCache;
import com.zalreto.zalreto.util.ProfilePrefs;
import com.zalreto.zalreto.util.Session;
import com.zalreto.zalreto.util.ThemeManager;

import java.util.List;

public class ProfileActivity extends Activity {
    /**
     * Request codes that tell the gallery result in onActivityResult apart from the
     * storage-permission result in onRequestPermissionsResult.
     */
    private static final int REQ_PICK_IMAGE = 1001;
    private static final int REQ_STORAGE_PERM = 2001;

    private ImageView ivAvatar;
    private Switch swFloatBall;
    private TextView tvUserName;
    private TextView tvUserId;
    private TextView tvDeleteAccount;
    /**
     * Unread-notice counter overlay, filled only by updateNoticeBadge.
     */
    private TextView tvNoticeBadge;
    private volatile boolean busy;
    /** Set while a picked avatar uploads, so onResume does not fetch the old one meanwhile. */
    private boolean avatarUploading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session there is no token for the network calls below, so the screen hands
        // over to MainActivity and stops before any view is bound.
        if (!Session.isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        // The client is a singleton shared across screens; the token is copied in before any of
        // the background loads below start.
        ZalretoClient.getInstance().setToken(Session.getToken());
        setContentView(R.layout.activity_profile);
        ivAvatar = findViewById(R.id.ivAvatar);
        tvUserName = findViewById(R.id.tvUserName);
        tvUserId = findViewById(R.id.tvUserId);
        swFloatBall = findViewById(R.id.swFloatBall);
        tvDeleteAccount = findViewById(R.id.tvDeleteAccount);
        tvNoticeBadge = findViewById(R.id.tvNoticeBadge);
        // Themed before loadAvatar so the avatar already has its ring while the placeholder shows.
        applyThemeColors();

        ivAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickAvatar();
            }
        });

        loadAvatar();
        // Binds the switch before the rest of the screen so onResume finds a listener already
        // attached.
        setupFloatBallSwitch();

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btnNotice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProfileActivity.this, NoticesActivity.class));
            }
        });

        findViewById(R.id.tvPublishNotice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProfileActivity.this, PublishNoticeActivity.class));
            }
        });

        findViewById(R.id.tvGeneralSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProfileActivity.this, GeneralSettingsActivity.class));
            }
        });

        findViewById(R.id.rowThemeSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProfileActivity.this, ThemePickerActivity.class));
            }
        });

        findViewById(R.id.tvResetPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProfileActivity.this, ResetPasswordActivity.class));
            }
        });

        // The order matters: the float-ball service and cached avatar belong to the user leaving;
        // the session and client token are cleared before the new task starts. CLEAR_TASK drops
        // the back stack, so Back cannot return to a signed-in screen.
        findViewById(R.id.btnLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopService(new Intent(ProfileActivity.this, FloatBallService.class));
                AvatarCache.clear();
                Session.clear();
                ZalretoClient.getInstance().setToken("");
                Intent intent = new Intent(ProfileActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.tvFeedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isAdmin is checked on every click, not once, so a username change picked up by
                // loadProfile takes effect at once.
                if (isAdmin()) {
                    startActivity(new Intent(ProfileActivity.this, AdminFeedbackActivity.class));
                } else {
                    startActivity(new Intent(ProfileActivity.this, FeedbackActivity.class));
                }
            }
        });

        findViewById(R.id.tvRecycle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProfileActivity.this, RecycleActivity.class));
            }
        });

        tvDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProfileActivity.this, AccountManageActivity.class));
            }
        });

        TextView tvAboutApp = findViewById(R.id.tvAboutApp);
        // The format string gets a fixed version literal, not one read from the package.
        tvAboutApp.setText(getString(R.string.profile_about_app, "2.2.87"));
        findViewById(R.id.tvAboutEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMailClient();
            }
        });
        ((TextView) findViewById(R.id.tvAboutWebsite)).setMovementMethod(LinkMovementMethod.getInstance());
        // Runs first on the cached session username; loadProfile runs it again once the server
        // username is known.
        updateAdminControls();
        loadProfile();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null only if onCreate returned early before binding views.
        if (swFloatBall != null) {
            boolean enabled = FloatBallPrefs.isEnabled(this);
            // setChecked fires the switch listener when the state changes. Turning it on here
            // therefore also goes through the listener. Turning it off, when the stored flag is on
            // but overlay permission was revoked, makes the listener clear the flag and stop the
            // service, so the preference follows the permission.
            if (enabled && Settings.canDrawOverlays(this)) {
                swFloatBall.setChecked(true);
                startFloatBallService();
            } else if (enabled) {
                swFloatBall.setChecked(false);
            }
        }
        // Each of these loads starts its own thread, and three of them fetch the profile
        // separately.
        loadProfile();
        if (!avatarUploading) loadAvatar();
        refreshStats();
        loadNoticeUnread();
        applyThemeColors();
    }

    /**
     * Failures are dropped, so the badge keeps its last state when the count cannot be fetched.
     */
    private void loadNoticeUnread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final long count = ZalretoClient.getInstance().noticeUnreadCount();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateNoticeBadge(count);
                        }
                    });
                } catch (ZalretoException e) {
                    // ignore
                }
            }
        }).start();
    }

    private void updateNoticeBadge(long count) {
        if (tvNoticeBadge == null) return;
        // Zero or negative hides the badge; for example 7 shows "7" and 150 shows "99+" so the
        // text fits the small badge.
        if (count <= 0) {
            tvNoticeBadge.setVisibility(View.GONE);
        } else {
            tvNoticeBadge.setVisibility(View.VISIBLE);
            tvNoticeBadge.setText(count > 99 ? "99+" : String.valueOf(count));
        }
    }

    /**
     * Admin status is only a case-insensitive match of the session username against one fixed
     * name. A null username counts as non-admin.
     */
    private boolean isAdmin() {
        String username = Session.getUsername();
        return username != null && username.equalsIgnoreCase("mylan");
    }

    /**
     * Safe to call repeatedly: each call rebuilds the drawables from the current theme, so
     * onResume picks up a theme chosen in ThemePickerActivity. Views missing from the layout are
     * skipped by the null checks.
     */
    private void applyThemeColors() {
        ThemeManager.Theme theme = ThemeManager.getTheme();
        getWindow().getDecorView().setBackgroundColor(theme.primaryLight);
        tint(R.id.btnBack, theme.primary);
        tint(R.id.btnNotice, theme.primary);
        tint(R.id.ivGeneralSettings, theme.primary);
        tint(R.id.ivThemeSetting, theme.primary);
        tint(R.id.ivFloatBall, theme.primary);
        tint(R.id.ivResetPassword, theme.primary);
        tint(R.id.ivRecycle, theme.primary);
        tint(R.id.ivPublishNotice, theme.primary);
        tint(R.id.ivFeedback, theme.primary);
        tint(R.id.ivManageUsers, theme.primary);
        TextView tvThemeSetting = findViewById(R.id.tvThemeSetting);
        if (tvThemeSetting != null) {
            tvThemeSetting.setTextColor(theme.primary);
        }
        if (swFloatBall != null) {
            ColorStateList thumb =
                    ColorStateList.valueOf(theme.primary);
            swFloatBall.setThumbTintList(thumb);
            swFloatBall.setTrackTintList(ColorStateList.valueOf(theme.primaryLight));
        }
        Button btnLogout = findViewById(R.id.btnLogout);
        if (btnLogout != null) {
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setCornerRadius(dp(8));
            bg.setStroke(dp(1), theme.primary);
            bg.setColor(Color.WHITE);
            btnLogout.setBackground(bg);
            btnLogout.setTextColor(theme.primary);
        }
        // The oval stroke draws a themed ring behind the avatar. loadAvatar removes it once a real
        // bitmap is shown, and resets it to the placeholder otherwise.
        GradientDrawable avatarBg = new GradientDrawable();
        avatarBg.setShape(GradientDrawable.OVAL);
        avatarBg.setStroke(dp(2), theme.primary);
        if (ivAvatar != null) {
            ivAvatar.setBackground(avatarBg);
        }
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel; at density 2.75, dp(8) is 22.
     */
    private int dp(int dp) {
        return Math.round(getResources().getDisplayMetrics().density * dp);
    }

    /**
     * setColorFilter recolours the whole icon with the theme colour, regardless of its own
     * colours.
     */
    private void tint(int viewId, int color) {
        ImageView iv = findViewById(viewId);
        if (iv != null) {
            iv.setColorFilter(color);
        }
    }

    private void refreshStats() {
        // Locally stored values show at once; the thread below replaces them with server values
        // when the call succeeds.
        tvStatDays().setText(String.valueOf(ProfilePrefs.getUseDays()));
        tvStatWords().setText(String.valueOf(ProfilePrefs.getWordCount()));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Models.UserProfile profile = ZalretoClient.getInstance().profileGet();
                    final List<?> notes = ZalretoClient.getInstance().noteList();
                    // Saved before the UI update so getUseDays on the UI thread computes from the
                    // fresh registration time.
                    ProfilePrefs.saveRegisteredAt(profile.registeredAt);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvStatWords().setText(String.valueOf(profile.wordCount));
                            tvStatNotes().setText(String.valueOf(notes.size()));
                            // Days are recomputed only when the server sent a registration time;
                            // otherwise the local value shown earlier stays.
                            if (profile.registeredAt != null && !profile.registeredAt.isEmpty()) {
                                tvStatDays().setText(String.valueOf(ProfilePrefs.getUseDays()));
                            }
                        }
                    });
                } catch (ZalretoException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only the note count shows "--" on failure; days and words keep the
                            // local values set before the thread started.
                            tvStatNotes().setText("--");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * These helpers look the view up on each call instead of caching it in a field.
     */
    private TextView tvStatDays() {
        return findViewById(R.id.tvStatDays);
    }

    private TextView tvStatNotes() {
        return findViewById(R.id.tvStatNotes);
    }

    private TextView tvStatWords() {
        return findViewById(R.id.tvStatWords);
    }

    private void pickAvatar() {
        // API 33 split media access into per-type permissions, so images need READ_MEDIA_IMAGES
        // there and READ_EXTERNAL_STORAGE below. When the permission is missing the method
        // returns, and onRequestPermissionsResult resumes the flow.
        if (Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, REQ_STORAGE_PERM);
                return;
            }
        } else if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQ_STORAGE_PERM);
            return;
        }
        launchGallery();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_STORAGE_PERM) {
            // An empty grant array, which happens when the request is interrupted, is treated as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchGallery();
            } else {
                Toast.makeText(ProfileActivity.this, "未授予相册权限，无法选择头像", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void launchGallery() {
        try {
            // ACTION_PICK on the MediaStore images URI is tried first. If no activity handles it,
            // ACTION_GET_CONTENT is the broader fallback, and only when both fail is the user
            // told.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, REQ_PICK_IMAGE);
        } catch (Exception e) {
            try {
                Intent fallback = new Intent(Intent.ACTION_GET_CONTENT);
                fallback.setType("image/*");
                startActivityForResult(fallback, REQ_PICK_IMAGE);
            } catch (Exception ex) {
                Toast.makeText(this, R.string.profile_avatar_pick_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, cancelled picks and results that carry no data.
        if (requestCode != REQ_PICK_IMAGE || resultCode != RESULT_OK || data == null) {
            return;
        }
        Uri uri = data.getData();
        if (uri == null) {
            return;
        }
        // A null return from saveFromUri counts as failure. The cache then holds no new image, so
        // neither the upload nor the reload runs.
        if (AvatarCache.saveFromUri(this, uri) == null) {
            Toast.makeText(this, R.string.profile_avatar_pick_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, R.string.profile_avatar_saved, Toast.LENGTH_SHORT).show();
        // The upload reads the image back from AvatarCache, so it must come after the save above.
        // The avatar is reloaded only once the upload succeeded: a reload before it would fetch
        // the old server avatar and clear the image just saved.
        uploadAvatarToServer();
    }

    private void uploadAvatarToServer() {
        final String base64 = AvatarCache.toBase64();
        // Nothing is uploaded when the cache cannot produce an encoded image.
        if (base64 == null) {
            return;
        }
        avatarUploading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ZalretoClient.getInstance().accountUpdateAvatar(base64);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            avatarUploading = false;
                            Toast.makeText(ProfileActivity.this, R.string.profile_avatar_uploaded, Toast.LENGTH_SHORT).show();
                            loadAvatar();
                        }
                    });
                } catch (ZalretoException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The exception is effectively final, which lets the inner Runnable
                            // read its message.
                            avatarUploading = false;
                            Toast.makeText(ProfileActivity.this, "头像上传失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    private void loadAvatar() {
        // The placeholder shows right away, so an avatar from a previous user or load never
        // lingers while the server call runs.
        ivAvatar.setImageDrawable(null);
        ivAvatar.setBackgroundResource(R.drawable.bg_avatar_placeholder);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Models.UserProfile profile = ZalretoClient.getInstance().profileGet();
                    // The server is the source of truth. A non-empty avatar is written to the
                    // cache and shown from there; an empty one clears the cache so a removed
                    // avatar stays gone.
                    if (profile.avatar != null && !profile.avatar.isEmpty()) {
                        // If the save fails, the placeholder set above stays.
                        if (AvatarCache.saveRemoteAvatar(profile.avatar)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Bitmap bitmap = AvatarCache.loadBitmap();
                                    if (bitmap != null) {
                                        ivAvatar.setImageBitmap(cropCircle(bitmap));
                                        // Clearing the background removes the themed ring or
                                        // placeholder behind the cropped bitmap.
                                        ivAvatar.setBackground(null);
                                    }
                                }
                            });
                        }
                    } else {
                        AvatarCache.clear();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ivAvatar.setImageDrawable(null);
                                ivAvatar.setBackgroundResource(R.drawable.bg_avatar_placeholder);
                            }
                        });
                    }
                } catch (ZalretoException e) {
                    // When offline or on error, the last cached avatar is shown if one exists.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = AvatarCache.loadBitmap();
                            if (bitmap != null) {
                                ivAvatar.setImageBitmap(cropCircle(bitmap));
                                ivAvatar.setBackground(null);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Cuts the largest centred square and masks it to a circle. For example, 400x300 gives size
     * 300 at offset (50, 0).
     */
    private Bitmap cropCircle(Bitmap src) {
        int size = Math.min(src.getWidth(), src.getHeight());
        Bitmap square = Bitmap.createBitmap(src, (src.getWidth() - size) / 2, (src.getHeight() - size) / 2, size, size);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        // SRC_IN keeps the image only where the opaque circle drawn before it lies, and leaves the
        // corners transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(square, 0, 0, paint);
        return output;
    }

    private void setupFloatBallSwitch() {
        // The initial state is set before the listener is attached, so restoring the saved value
        // does not fire it.
        swFloatBall.setChecked(FloatBallPrefs.isEnabled(this));
        swFloatBall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The flag is stored even without overlay permission. onResume then starts the
                    // service after the user grants it, or unchecks the switch if the user did
                    // not.
                    FloatBallPrefs.setEnabled(ProfileActivity.this, true);
                    if (Settings.canDrawOverlays(ProfileActivity.this)) {
                        startFloatBallService();
                    } else {
                        requestOverlayPermission();
                    }
                } else {
                    FloatBallPrefs.setEnabled(ProfileActivity.this, false);
                    stopService(new Intent(ProfileActivity.this, FloatBallService.class));
                }
            }
        });
    }

    private void startFloatBallService() {
        try {
            // Exceptions from startService, such as background start limits, are caught and shown
            // as a short toast.
            startService(new Intent(this, FloatBallService.class));
        } catch (Exception e) {
            Toast.makeText(this, "悬浮球启动失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void requestOverlayPermission() {
        try {
            // A package: URI opens this app's own overlay setting; some devices reject it, so the
            // generic list is tried next.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
            } catch (Exception ex) {
                Toast.makeText(this, "无法打开悬浮窗权限设置", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void loadProfile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Models.UserProfile profile = ZalretoClient.getInstance().profileGet();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Falls back to the username when the nickname is empty, while the
                            // second line always shows the username.
                            tvUserName.setText(TextUtils.isEmpty(profile.nickname) ? profile.username : profile.nickname);
                            tvUserId.setText(profile.username);
                            // The session is rewritten with the existing token so the cached names
                            // match the server. updateAdminControls then re-checks admin status
                            // against the refreshed username.
                            Session.saveLogin(Session.getToken(), profile.username, profile.nickname);
                            updateAdminControls();
                        }
                    });
                } catch (ZalretoException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the names cached in Session are shown, so the header is
                            // never left blank.
                            tvUserName.setText(TextUtils.isEmpty(Session.getNickname()) ? Session.getUsername() : Session.getNickname());
                            tvUserId.setText(Session.getUsername());
                            Toast.makeText(ProfileActivity.this, "资料加载失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    private void updateAdminControls() {
        TextView tvFeedback = findViewById(R.id.tvFeedback);
        View rowPublishNotice = findViewById(R.id.rowPublishNotice);
        View rowManageUsers = findViewById(R.id.rowManageUsers);
        if (isAdmin()) {
            // For the admin the account row is relabelled, while its click target stays
            // AccountManageActivity.
            tvDeleteAccount.setText(R.string.profile_open_all_users);
            tvFeedback.setText(R.string.profile_handle_feedback);
            rowPublishNotice.setVisibility(View.VISIBLE);
            rowManageUsers.setVisibility(View.VISIBLE);
        } else {
            tvFeedback.setText(R.string.profile_feedback);
            rowPublishNotice.setVisibility(View.GONE);
            rowManageUsers.setVisibility(View.GONE);
        }
    }

    private void openMailClient() {
        String email = getString(R.string.profile_about_email_text);
        try {
            // ACTION_SENDTO with a mailto: URI reaches only mail apps. If none is installed,
            // ActivityNotFoundException is caught and a toast is shown.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.profile_about_no_mail_app, Toast.LENGTH_SHORT).show();
        }
    }
}
