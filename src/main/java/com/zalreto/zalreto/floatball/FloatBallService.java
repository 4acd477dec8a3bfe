/*
 * Shows a small round overlay window over other apps whose gradient color keeps cycling, and turns
 * a tap on it into a second overlay where the user can type a quick note that is uploaded as a
 * note. onCreate gets the WindowManager and listens for screen-on/unlock; onStartCommand checks
 * the overlay permission and then ensureBallVisible builds the ball through createBall. The ball's
 * touch listener tells a tap from a drag: drags move, clamp and persist the ball, while taps open
 * or refocus the note window. The note window starts non-focusable and switches focusability as it
 * enters or leaves input mode. On close or Home its text goes to the server on a worker thread,
 * with toasts posted back through the shared main-thread handler.
 */
package com.zalreto.zalreto.floatball;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.HomeActivity;
import com.zalreto.zalreto.util.Session;
import com.zalreto.zalreto.util.ThemeManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FloatBallService extends Service {

    /**
     * Sizes are in dp and are turned into pixels by dp() when the windows are built; the ball
     * window is a square of this side.
     */
    private static final int BALL_SIZE_DP = 36;
    private static final int NOTE_WIN_WIDTH_DP = 300;
    private static final int NOTE_WIN_HEIGHT_DP = 200;
    /**
     * Both slops are raw pixels, not dp: moving 14 px or more on either axis turns a touch into a
     * drag, and less than that on both axes lets ACTION_UP count as a tap.
     */
    private static final int DRAG_SLOP_PX = 14;
    private static final int NOTE_DRAG_SLOP_PX = 14;

    public WindowManager wm;
    public View ballView;
    public WindowManager.LayoutParams ballParams;
    public View noteView;
    public WindowManager.LayoutParams noteParams;
    public EditText etNoteContent;

    /**
     * Hue in degrees, kept in [0, 360) by colorFlowRunnable. colorHandler runs on the main looper
     * and is also used by saveNote to bring toasts back from its worker thread.
     */
    public float ballHue = 0f;
    public final Handler colorHandler = new Handler(Looper.getMainLooper());
    private final Runnable colorFlowRunnable = new Runnable() {
        @Override
        public void run() {
            if (ballView == null) return;
            // Adding 2 degrees about every 33 ms gives a full color cycle in 180 ticks, roughly
            // six seconds; one subtraction of 360 is enough to wrap because the step is far below
            // 360.
            ballHue += 2f;
            if (ballHue >= 360f) ballHue -= 360f;
            View gradientView = ballView.findViewById(R.id.ballGradientView);
            if (gradientView != null) gradientView.setBackground(buildBallGradient(ballHue));
            // The runnable re-posts itself, so the loop keeps running until ballView is null at a
            // tick or onDestroy removes the callback.
            colorHandler.postDelayed(this, 33);
        }
    };

    /**
     * Rebuilds the ball after the screen turns on or the user unlocks, in case its window was
     * detached in the meantime.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
                ensureBallVisible();
            }
        }
    };

    public boolean ballDragging;
    public int ballDownRawX;
    public int ballDownRawY;
    public int ballStartX;
    public int ballStartY;

    public boolean noteSaved;
    public boolean noteInputMode;
    public boolean noteDragging;
    public int noteDownRawX;
    public int noteDownRawY;
    public int noteStartX;
    public int noteStartY;

    @Override
    public void onCreate() {
        super.onCreate();
        // The WindowManager must exist before any view is added; createBall and createNoteWindow
        // fetch it again if it is still null.
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // From Android 13 a runtime receiver must declare whether it is exported; this receiver
        // only filters system screen broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(screenReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without overlay permission addView cannot succeed, so the service stops itself and asks
        // not to be recreated.
        if (!Settings.canDrawOverlays(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        ensureBallVisible();
        // START_STICKY lets the system recreate the service after it is killed, and each start
        // re-runs ensureBallVisible.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // When the app's task is swiped away, the service is restarted only if the ball is enabled
        // in FloatBallPrefs and the permission is still held; a failure to start is swallowed.
        if (FloatBallPrefs.isEnabled(this) && Settings.canDrawOverlays(this)) {
            try {
                startService(new Intent(this, FloatBallService.class));
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The color loop is stopped first so no tick touches a view that is being torn down.
        colorHandler.removeCallbacks(colorFlowRunnable);
        try {
            // unregisterReceiver throws if the receiver is not registered, which is why the call
            // is wrapped.
            unregisterReceiver(screenReceiver);
        } catch (Exception ignored) {
        }
        if (ballView != null) {
            try {
                wm.removeView(ballView);
            } catch (Exception ignored) {
            }
            ballView = null;
        }
        // Passing false removes the note window without uploading its text.
        removeNoteWindow(false);
        super.onDestroy();
    }

    /** 悬浮球不存在或已脱离窗口时重新创建 */
    private void ensureBallVisible() {
        // A null parent means the view is no longer attached to a window, so the ball is rebuilt
        // even though the field still holds it.
        if (ballView == null || ballView.getParent() == null) {
            try {
                createBall();
            } catch (Throwable e) {
                Log.e("FloatBallService", "悬浮球重建失败", e);
            }
        }
    }

    /**
     * Rounds dp to pixels with the screen density; for example 36 dp at density 3.0 gives 108 px.
     */
    public int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    /**
     * getRealSize reports the full display, system bars included, in the current orientation;
     * every clamp in this class uses it.
     */
    public Point screenSize() {
        Point size = new Point();
        wm.getDefaultDisplay().getRealSize(size);
        return size;
    }

    /**
     * Builds a three-stop diagonal oval from the hue: the main color at hueBase and a brighter
     * glow 40 degrees further on. At hue 0, hslToRgb(0, 0.82, 0.5) gives c=0.82, x=0, m=0.09, so
     * main is (232, 23, 23).
     */
    public GradientDrawable buildBallGradient(float hueBase) {
        int[] main = hslToRgb(hueBase, 0.82f, 0.50f);
        int[] glow = hslToRgb(((hueBase + 40f) % 360f), 0.90f, 0.66f);

        // Lightens the glow for the top-left stop and caps each channel at 255: a channel of 255
        // gives 276, capped to 255, and a channel of 0 gives 60.
        int lightR = Math.min(255, (int) (glow[0] * 0.85 + 60));
        int lightG = Math.min(255, (int) (glow[1] * 0.85 + 60));
        int lightB = Math.min(255, (int) (glow[2] * 0.85 + 60));
        int lightCenter = Color.rgb(lightR, lightG, lightB);
        int center = Color.rgb(main[0], main[1], main[2]);
        int edgeColor = Color.rgb(glow[0], glow[1], glow[2]);

        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{lightCenter, center, edgeColor});
        gradient.setShape(GradientDrawable.OVAL);
        gradient.setStroke(dp(1), Color.argb(180, 255, 255, 255));
        return gradient;
    }

    /**
     * HSL to RGB by 60-degree sectors: h must be in [0, 360) and s and l in [0, 1]; returns 0–255
     * channels. c is chroma, x the middle component, m the lightness offset added to each.
     */
    private static int[] hslToRgb(float h, float s, float l) {
        float c = (1f - Math.abs(2f * l - 1f)) * s;
        float x = c * (1f - Math.abs((h / 60f) % 2f - 1f));
        float m = l - c / 2f;
        float r, g, b;
        if (h < 60f) {
            r = c; g = x; b = 0f;
        } else if (h < 120f) {
            r = x; g = c; b = 0f;
        } else if (h < 180f) {
            r = 0f; g = c; b = x;
        } else if (h < 240f) {
            r = 0f; g = x; b = c;
        } else if (h < 300f) {
            r = x; g = 0f; b = c;
        } else {
            r = c; g = 0f; b = x;
        }
        return new int[]{
                Math.round((r + m) * 255f),
                Math.round((g + m) * 255f),
                Math.round((b + m) * 255f)
        };
    }

    public void createBall() {
        if (wm == null) wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // An existing ball is removed synchronously before a new one is inflated, so only one ball
        // window stays attached.
        if (ballView != null) {
            try {
                wm.removeViewImmediate(ballView);
            } catch (Throwable ignored) {
            }
            ballView = null;
        }
        ballView = LayoutInflater.from(this).inflate(R.layout.view_float_ball, null);
        View ballGradientView = ballView.findViewById(R.id.ballGradientView);
        if (ballGradientView != null) {
            ballGradientView.setBackground(buildBallGradient(ballHue));
        }
        // Starts the hue loop for the new view; each tick looks the gradient view up again on
        // whatever ballView holds then.
        colorHandler.postDelayed(colorFlowRunnable, 33);

        int sizePx = dp(BALL_SIZE_DP);
        // NOT_FOCUSABLE leaves keyboard focus with the app underneath, NOT_TOUCH_MODAL lets
        // touches outside the square reach other windows, and LAYOUT_NO_LIMITS lets a drag carry
        // the ball past the screen edges until release clamps it.
        ballParams = new WindowManager.LayoutParams(
                sizePx,
                sizePx,
                overlayType(),
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        // With TOP|START gravity, x and y are pixel offsets from the screen's top-left corner.
        ballParams.gravity = Gravity.TOP | Gravity.START;

        // A saved position wins; otherwise the ball sits 8 dp from the right edge and 100 dp down.
        // On a 1080 px screen at density 3: x = 1080 − 108 − 24 = 948, y = 300.
        int[] pos = FloatBallPrefs.loadPosition(this);
        if (pos != null) {
            ballParams.x = pos[0];
            ballParams.y = pos[1];
        } else {
            Point screen = screenSize();
            ballParams.x = screen.x - sizePx - dp(8);
            ballParams.y = dp(100);
        }

        ballView.setOnTouchListener(ballTouchListener);
        wm.addView(ballView, ballParams);
    }

    private final View.OnTouchListener ballTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Raw screen coordinates are used because the window itself moves during a drag, which
            // would shift view-local coordinates.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    ballDragging = false;
                    ballDownRawX = (int) event.getRawX();
                    ballDownRawY = (int) event.getRawY();
                    // The start position is recorded so each move sets start plus the total offset
                    // instead of summing small deltas.
                    ballStartX = ballParams.x;
                    ballStartY = ballParams.y;
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    int dx = (int) (event.getRawX() - ballDownRawX);
                    int dy = (int) (event.getRawY() - ballDownRawY);
                    // Once set, ballDragging stays true for the rest of the gesture, even if the
                    // finger comes back near where it went down.
                    if (!ballDragging && (Math.abs(dx) >= DRAG_SLOP_PX || Math.abs(dy) >= DRAG_SLOP_PX)) {
                        ballDragging = true;
                    }
                    if (ballDragging) {
                        ballParams.x = ballStartX + dx;
                        ballParams.y = ballStartY + dy;
                        try {
                            wm.updateViewLayout(ballView, ballParams);
                        } catch (Exception ignored) {
                        }
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    int dx = (int) (event.getRawX() - ballDownRawX);
                    int dy = (int) (event.getRawY() - ballDownRawY);
                    // For example, dx=5 and dy=−3 with no drag opens the note window; any drag or
                    // a larger offset clamps the ball and saves where it ended.
                    if (!ballDragging && Math.abs(dx) < DRAG_SLOP_PX && Math.abs(dy) < DRAG_SLOP_PX) {
                        showQuickNoteWindow();
                    } else {
                        clampAndSaveBall();
                    }
                    return true;
                }
                // ACTION_CANCEL falls through here, so the ball keeps its last moved position
                // without being clamped or saved.
                default:
                    return true;
            }
        }
    };

    /**
     * Pulls the ball fully back on screen and stores it; on a 1080 px screen a 108 px ball dropped
     * at x=1100 ends at min(1100, 972) = 972.
     */
    private void clampAndSaveBall() {
        Point screen = screenSize();
        int x = Math.max(0, Math.min(ballParams.x, screen.x - ballParams.width));
        int y = Math.max(0, Math.min(ballParams.y, screen.y - ballParams.height));
        ballParams.x = x;
        ballParams.y = y;
        try {
            wm.updateViewLayout(ballView, ballParams);
        } catch (Exception ignored) {
        }
        FloatBallPrefs.savePosition(this, x, y);
    }

    private void showQuickNoteWindow() {
        // The note window is placed next to the ball, so it needs the ball's layout params.
        if (ballParams == null) return;
        // A second tap while the window exists refocuses its input instead of opening another
        // window.
        if (noteView == null) {
            createNoteWindow();
        } else {
            enterNoteInputMode();
        }
    }

    private void createNoteWindow() {
        if (wm == null) wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (wm == null) return;

        noteView = LayoutInflater.from(this).inflate(R.layout.view_float_note_window, null);

        ThemeManager.Theme theme = ThemeManager.getTheme();
        int headerText = ThemeManager.onPrimary(theme.primary);

        View header = noteView.findViewById(R.id.floatWindowHeader);
        if (header != null) header.setBackgroundColor(theme.primary);

        TextView tvTitle = noteView.findViewById(R.id.tvFloatTitle);
        if (tvTitle != null) tvTitle.setTextColor(headerText);

        ImageButton btnClose = noteView.findViewById(R.id.btnFloatClose);
        if (btnClose != null) btnClose.setColorFilter(headerText);
        ImageButton btnHome = noteView.findViewById(R.id.btnFloatHome);
        if (btnHome != null) btnHome.setColorFilter(headerText);

        etNoteContent = noteView.findViewById(R.id.etFloatContent);
        // Reset for each new window, so every window can upload its text once.
        noteSaved = false;
        noteInputMode = false;

        int width = dp(NOTE_WIN_WIDTH_DP);
        int height = dp(NOTE_WIN_HEIGHT_DP);
        // Created non-focusable; enterNoteInputMode at the end clears that flag once the view is
        // attached.
        noteParams = new WindowManager.LayoutParams(
                width,
                height,
                overlayType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
        );
        noteParams.gravity = Gravity.TOP | Gravity.START;

        // Tries 8 dp to the right of the ball and flips to its left if that would pass the right
        // edge. At density 3 on 1080 px with the ball at 948: 948+108+24 = 1080 overflows, so x =
        // 948 − 900 − 24 = 24, which clampX keeps.
        int gap = dp(8);
        int targetX = ballParams.x + ballParams.width + gap;
        Point screen = screenSize();
        if (targetX + width > screen.x) {
            targetX = ballParams.x - width - gap;
        }
        noteParams.x = clampX(targetX, width);
        // Centers the window on the ball vertically: ball.y plus half the ball height minus half
        // the window height, then clamps.
        noteParams.y = clampY(ballParams.y + ballParams.height / 2 - height / 2, height);

        View dragHandle = noteView.findViewById(R.id.floatWindowHeader);
        if (dragHandle != null) dragHandle.setOnTouchListener(noteHeaderTouchListener);

        if (btnClose != null) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeNoteWindow(true);
                }
            });
        }
        if (btnHome != null) {
            btnHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves first because the removeNoteWindow(false) after it does not. NEW_TASK
                    // is required to start an activity from a service, and CLEAR_TOP brings an
                    // existing HomeActivity to the top of its task.
                    saveNoteIfNeeded();
                    startActivity(new Intent(FloatBallService.this, HomeActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    removeNoteWindow(false);
                }
            });
        }
        if (etNoteContent != null) {
            // A click on the field while the window is non-focusable re-enables focus and the
            // keyboard.
            etNoteContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterNoteInputMode();
                }
            });
            etNoteContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus in input mode makes the window non-focusable again, so key
                    // input goes back to the windows below.
                    if (!hasFocus && noteInputMode) {
                        restoreNoteNotFocusable();
                    }
                }
            });
        }

        // The view must be attached before enterNoteInputMode, which calls updateViewLayout on it.
        wm.addView(noteView, noteParams);
        enterNoteInputMode();
    }

    public void enterNoteInputMode() {
        if (noteView == null || noteParams == null || etNoteContent == null) return;
        noteInputMode = true;
        // Clearing NOT_FOCUSABLE lets the window take key input so the EditText can bind the
        // keyboard; the soft-input mode keeps the keyboard shown and resizes the window to fit.
        noteParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        noteParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        try {
            wm.updateViewLayout(noteView, noteParams);
        } catch (Exception ignored) {
        }
        etNoteContent.requestFocus();
        // Showing the keyboard is posted so it runs after the layout update and focus request have
        // been handled.
        etNoteContent.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(etNoteContent, InputMethodManager.SHOW_FORCED);
                }
            }
        });
    }

    private void restoreNoteNotFocusable() {
        if (noteView == null || noteParams == null || etNoteContent == null) return;
        noteInputMode = false;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The window token is null once the view is detached, and hiding is then skipped.
        if (imm != null && etNoteContent.getWindowToken() != null) {
            imm.hideSoftInputFromWindow(etNoteContent.getWindowToken(), 0);
        }
        noteParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        noteParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED;
        try {
            wm.updateViewLayout(noteView, noteParams);
        } catch (Exception ignored) {
        }
        noteView.clearFocus();
    }

    /**
     * Every step checks for null, so calling this with no note window only clears the fields;
     * onDestroy relies on that.
     */
    public void removeNoteWindow(boolean saveIfNeeded) {
        if (saveIfNeeded) saveNoteIfNeeded();
        // The keyboard is hidden before the view is removed because hiding needs the view's window
        // token.
        if (etNoteContent != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null && etNoteContent.getWindowToken() != null) {
                imm.hideSoftInputFromWindow(etNoteContent.getWindowToken(), 0);
            }
        }
        if (noteView != null) {
            try {
                wm.removeView(noteView);
            } catch (Exception ignored) {
            }
            noteView = null;
        }
        // With these fields cleared, the input-mode methods and the header listener return early
        // from then on.
        etNoteContent = null;
        noteParams = null;
        noteInputMode = false;
    }

    public void saveNoteIfNeeded() {
        // noteSaved is set before the empty check, so each window triggers at most one upload, and
        // blank text still counts as handled.
        if (noteSaved || etNoteContent == null) return;
        noteSaved = true;
        String content = etNoteContent.getText().toString().trim();
        if (TextUtils.isEmpty(content)) return;
        // The note's title is today's date as yyyy-MM-dd; Locale.US keeps its digits ASCII.
        String title = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        saveNote(title, content);
    }

    private void saveNote(final String title, final String content) {
        // When not logged in, only a toast is shown and no request is made.
        if (!Session.isLoggedIn()) {
            Toast.makeText(this, R.string.float_ball_not_logged_in, Toast.LENGTH_SHORT).show();
            return;
        }
        // The shared client gets the session token before the background request that relies on
        // it.
        ZalretoClient.getInstance().setToken(Session.getToken());
        // The network call runs on a new thread; success and ZalretoException results go back to
        // the main thread through colorHandler, because a Toast needs a looper thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ZalretoClient.getInstance().noteCreate(title, content);
                    colorHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FloatBallService.this, R.string.float_ball_saved, Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (ZalretoException e) {
                    colorHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FloatBallService.this,
                                    getString(R.string.float_ball_save_failed, e.getMessage()),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Keeps x at least 4 dp from both side edges; the inner max stops the upper bound dropping
     * below the pad, so a window wider than the screen gets x = pad.
     */
    public int clampX(int x, int width) {
        Point screen = screenSize();
        int pad = dp(4);
        return Math.max(pad, Math.min(x, Math.max(pad, screen.x - width - pad)));
    }

    /**
     * Keeps y 20 dp from the top and bottom; if the window is too tall for that, the outer max
     * returns the pad.
     */
    private int clampY(int y, int height) {
        Point screen = screenSize();
        int pad = dp(20);
        return Math.max(pad, Math.min(y, screen.y - height - pad));
    }

    /**
     * Drags the note window by its header; unlike the ball, where it ends is not persisted.
     */
    public final View.OnTouchListener noteHeaderTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (noteView == null || noteParams == null) return true;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    noteDownRawX = (int) event.getRawX();
                    noteDownRawY = (int) event.getRawY();
                    noteStartX = noteParams.x;
                    noteStartY = noteParams.y;
                    noteDragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    int dx = (int) event.getRawX() - noteDownRawX;
                    int dy = (int) event.getRawY() - noteDownRawY;
                    // Until the slop is crossed, moves are ignored so a tap on the header does not
                    // nudge the window.
                    if (!noteDragging) {
                        if (Math.abs(dx) >= NOTE_DRAG_SLOP_PX || Math.abs(dy) >= NOTE_DRAG_SLOP_PX) {
                            noteDragging = true;
                        } else {
                            return true;
                        }
                    }
                    noteParams.x = noteStartX + dx;
                    noteParams.y = noteStartY + dy;
                    try {
                        wm.updateViewLayout(noteView, noteParams);
                    } catch (Exception ignored) {
                    }
                    return true;
                }
                // Both release and cancel clamp the window back on screen, but only after a real
                // drag.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (noteDragging) {
                        noteParams.x = clampX(noteParams.x, noteParams.width);
                        noteParams.y = clampY(noteParams.y, noteParams.height);
                        try {
                            wm.updateViewLayout(noteView, noteParams);
                        } catch (Exception ignored) {
                        }
                    }
                    noteDragging = false;
                    return true;
                default:
                    return true;
            }
        }
    };

    /**
     * From Android 8 overlays must use TYPE_APPLICATION_OVERLAY; older releases use TYPE_PHONE.
     */
    private int overlayType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        return WindowManager.LayoutParams.TYPE_PHONE;
    }
}
