/*
 * Handles touches for three kinds of view, chosen by mode: 0 drags the floating note window, 1
 * drags or taps the float ball, and any other value toggles password visibility from an icon at
 * the end of an EditText. Modes 0 and 1 keep their gesture state in FloatBallService fields (down
 * point, start origin, moved flag), so a DOWN must come before MOVE and UP for the deltas to mean
 * anything. A tap on the ball builds the note window the first time and reuses it afterwards.
 * Releasing the ball after a drag clamps it onto the screen and saves its position.
 */
package app.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import app.theme.PasswordToggle;
import com.zalreto.zalreto.util.ThemeManager.Theme;
import com.zalreto.zalreto.util.ThemeManager;
import com.zalreto.zalreto.R;
import com.zalreto.zalreto.floatball.FloatBallService;

public final class FloatTouchListener implements android.view.View.OnTouchListener {

    public final int mode;
    public final Object target;

    public FloatTouchListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean onTouch(android.view.View v, android.view.MotionEvent ev) {
        switch (mode) {
            case 0: {
                FloatBallService s = (FloatBallService) target;
                // Until the note window exists there is nothing to move, but the touch is still
                // consumed.
                if (s.noteView == null || s.noteParams == null) return true;
                switch (ev.getActionMasked()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        // Here noteDownRawX/Y hold the finger's raw down point and noteStartX/Y hold the
                        // window origin. Each MOVE offsets from these values rather than from the
                        // previous event, so rounding does not build up.
                        s.noteDownRawX = (int) ev.getRawX();
                        s.noteDownRawY = (int) ev.getRawY();
                        s.noteStartX = s.noteParams.x;
                        s.noteStartY = s.noteParams.y;
                        s.noteDragging = false;
                        return true;
                    case android.view.MotionEvent.ACTION_MOVE: {
                        int dx = (int) ev.getRawX() - s.noteDownRawX;
                        int dy = (int) ev.getRawY() - s.noteDownRawY;
                        // A 14-pixel slop keeps jitter from moving the window: a 10 px shift on
                        // both axes is ignored, while 14 px on either axis starts the drag, and
                        // after that every move applies.
                        if (!s.noteDragging && Math.abs(dx) < 14 && Math.abs(dy) < 14) {
                            return true;
                        }
                        s.noteDragging = true;
                        s.noteParams.x = s.noteStartX + dx;
                        s.noteParams.y = s.noteStartY + dy;
                        // updateViewLayout throws if the view is no longer attached; the error is
                        // dropped and the touch is still consumed.
                        try {
                            s.wm.updateViewLayout(s.noteView, s.noteParams);
                        } catch (Exception ignored) {}
                        return true;
                    }
                    case android.view.MotionEvent.ACTION_UP:
                    case android.view.MotionEvent.ACTION_CANCEL:
                        if (s.noteDragging) {
                            // Only a real drag is re-clamped. x goes through clampX, and y is kept
                            // at least 20 dp from the top and bottom; for example, a 2000 px
                            // screen, a 600 px window and density 3 keep y within 60..1340.
                            s.noteParams.x = s.clampX(s.noteParams.x, s.noteParams.width);
                            s.noteParams.y = Math.max(s.dp(20), Math.min(s.noteParams.y, s.screenSize().y - s.noteParams.height - s.dp(20)));
                            try {
                                s.wm.updateViewLayout(s.noteView, s.noteParams);
                            } catch (Exception ignored) {}
                        }
                        s.noteDragging = false;
                        return true;
                }
                return true;
            }
            case 1: {
                FloatBallService s = (FloatBallService) target;
                switch (ev.getActionMasked()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        // Each DOWN clears dragging, so every gesture starts out as a possible
                        // tap.
                        s.ballDragging = false;
                        s.ballDownRawX = (int) ev.getRawX();
                        s.ballDownRawY = (int) ev.getRawY();
                        s.ballStartX = s.ballParams.x;
                        s.ballStartY = s.ballParams.y;
                        return true;
                    case android.view.MotionEvent.ACTION_MOVE: {
                        int dx = (int) (ev.getRawX() - s.ballDownRawX);
                        int dy = (int) (ev.getRawY() - s.ballDownRawY);
                        // This uses the same 14-pixel slop. Once dragging is set it stays set
                        // until the next DOWN, even if the finger comes back near where it
                        // started.
                        if (!s.ballDragging && (Math.abs(dx) >= 14 || Math.abs(dy) >= 14)) s.ballDragging = true;
                        if (s.ballDragging) {
                            s.ballParams.x = s.ballStartX + dx;
                            s.ballParams.y = s.ballStartY + dy;
                            try {
                                s.wm.updateViewLayout(s.ballView, s.ballParams);
                            } catch (Exception ignored) {}
                        }
                        return true;
                    }
                    case android.view.MotionEvent.ACTION_UP:
                        // A tap is an UP with no drag and less than 14 pixels from the down point
                        // on both axes; it opens the note window instead of moving the ball.
                        if (!s.ballDragging && Math.abs((int) (ev.getRawX() - s.ballDownRawX)) < 14 && Math.abs((int) (ev.getRawY() - s.ballDownRawY)) < 14) {
                            if (s.ballParams != null) {
                                if (s.noteView == null) {
                                    // wm may not be set yet, so it is fetched here; if
                                    // none is available, the tap does nothing.
                                    if (s.wm == null) {
                                        s.wm = (WindowManager) s.getSystemService(Context.WINDOW_SERVICE);
                                    }
                                    if (s.wm != null) {
                                        s.noteView = LayoutInflater.from(s).inflate(R.layout.view_float_note_window, null);
                                        Theme theme = ThemeManager.getTheme();
                                        // relative luminance of the header color decides dark or light foreground
                                        double lum = (0.114 * (theme.primary & 0xFF) + (0.587 * ((theme.primary >> 8) & 0xFF) + 0.299 * ((theme.primary >> 16) & 0xFF))) / 255.0;
                                        // The weights are 0.299 for red (bits 16-23), 0.587 for
                                        // green (bits 8-15) and 0.114 for blue (bits 0-7). A gray
                                        // of 200 per channel gives about 0.78, which is above 0.6,
                                        // so near-black is used; pure blue gives 0.114, so white
                                        // is used.
                                        int onColor = lum > 0.6 ? 0xFF1A1A1A : 0xFFFFFFFF;
                                        android.view.View header = s.noteView.findViewById(R.id.floatWindowHeader);
                                        if (header != null) header.setBackgroundColor(theme.primary);
                                        TextView title = (TextView) s.noteView.findViewById(R.id.tvFloatTitle);
                                        if (title != null) title.setTextColor(onColor);
                                        android.widget.ImageButton closeBtn = (android.widget.ImageButton) s.noteView.findViewById(R.id.btnFloatClose);
                                        if (closeBtn != null) closeBtn.setColorFilter(onColor);
                                        android.widget.ImageButton homeBtn = (android.widget.ImageButton) s.noteView.findViewById(R.id.btnFloatHome);
                                        if (homeBtn != null) homeBtn.setColorFilter(onColor);
                                        s.etNoteContent = (EditText) s.noteView.findViewById(R.id.etFloatContent);
                                        s.noteSaved = false;
                                        s.noteInputMode = false;

                                        int inputWidth = s.dp(300);
                                        int inputHeight = s.dp(200);
                                        // API 26 and later need TYPE_APPLICATION_OVERLAY for
                                        // overlays, while older releases use TYPE_PHONE. The
                                        // window is not touch-modal, so taps outside it reach what
                                        // lies behind. Because it is not focusable as created, it
                                        // cannot receive key input.
                                        s.noteParams = new WindowManager.LayoutParams(
                                            inputWidth,
                                            inputHeight,
                                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                            PixelFormat.TRANSLUCENT);
                                        s.noteParams.gravity = Gravity.TOP | Gravity.START;
                                        // The 300 dp window is placed 8 dp right of the ball when
                                        // it fits, otherwise to the left. For example, with a 1080
                                        // px screen, density 3 and a ball at x 900 with width 150,
                                        // 1074 + 900 overflows, so x becomes 900 - 900 - 24 = -24
                                        // before clampX.
                                        int tryX = s.ballParams.x + s.ballParams.width + s.dp(8);
                                        if (tryX + inputWidth > s.screenSize().x) {
                                            tryX = s.ballParams.x - inputWidth - s.dp(8);
                                        }
                                        s.noteParams.x = s.clampX(tryX, inputWidth);
                                        // Vertically the window is centered on the ball and then
                                        // kept 20 dp clear of the top and bottom edges.
                                        s.noteParams.y = Math.max(s.dp(20), Math.min(s.ballParams.y + s.ballParams.height / 2 - inputHeight / 2, s.screenSize().y - inputHeight - s.dp(20)));

                                        android.view.View header2 = s.noteView.findViewById(R.id.floatWindowHeader);
                                        if (header2 != null) header2.setOnTouchListener(s.noteHeaderTouchListener);
                                        android.widget.ImageButton btnClose = (android.widget.ImageButton) s.noteView.findViewById(R.id.btnFloatClose);
                                        // Close, home and field clicks go to
                                        // FloatBallClickListener modes 0, 1 and 2 on the same
                                        // service, and the field also gets a focus listener.
                                        if (btnClose != null) btnClose.setOnClickListener(new FloatBallClickListener(s, 0));
                                        android.widget.ImageButton btnHome = (android.widget.ImageButton) s.noteView.findViewById(R.id.btnFloatHome);
                                        if (btnHome != null) btnHome.setOnClickListener(new FloatBallClickListener(s, 1));
                                        if (s.etNoteContent != null) {
                                            s.etNoteContent.setOnClickListener(new FloatBallClickListener(s, 2));
                                            s.etNoteContent.setOnFocusChangeListener(new FloatBallFocusListener(s));
                                        }

                                        // The view is added only after all listeners are attached,
                                        // and then enterNoteInputMode runs. A later tap, once the
                                        // window exists, only calls enterNoteInputMode.
                                        s.wm.addView(s.noteView, s.noteParams);
                                        s.enterNoteInputMode();
                                    }
                                } else {
                                    s.enterNoteInputMode();
                                }
                            }
                            return true;
                        }
                        // Any release that is not a tap clamps the whole ball onto the screen;
                        // with a 1080 px width and a 150 px ball, x 1000 becomes 930 and x -40
                        // becomes 0.
                        Point screen = s.screenSize();
                        int w = s.ballParams.width;
                        int h = s.ballParams.height;
                        int cx = Math.max(0, Math.min(s.ballParams.x, screen.x - w));
                        int cy = Math.max(0, Math.min(s.ballParams.y, screen.y - h));
                        s.ballParams.x = cx;
                        s.ballParams.y = cy;
                        try {
                            s.wm.updateViewLayout(s.ballView, s.ballParams);
                        } catch (Exception ignored) {}
                        // The clamped position is saved as ball_x and ball_y in the float-ball
                        // preferences file, and apply writes it asynchronously.
                        SharedPreferences prefs = s.getSharedPreferences("zalreto_float_ball", Context.MODE_PRIVATE);
                        prefs.edit().putInt("ball_x", cx).putInt("ball_y", cy).apply();
                        return true;
                }
                // ACTION_CANCEL and any other action on the ball are consumed without clamping or
                // saving.
                return true;
            }
            default: {
                PasswordToggle pt = (PasswordToggle) target;
                float eventX = ev.getX();
                // The hit zone runs from iconSize plus one iconPadding left of the right-padding
                // edge to one iconPadding past it. For example, width 600, right padding 100, icon
                // 60 and padding 10 give 430 to 510 px.
                float iconLeft = pt.editText.getWidth() - pt.editText.getPaddingRight() + pt.iconPadding - pt.iconSize - pt.iconPadding * 2;
                float iconRight = pt.editText.getWidth() - pt.editText.getPaddingRight() + pt.iconPadding;
                if (eventX >= iconLeft && eventX <= iconRight) {
                    switch (ev.getActionMasked()) {
                        case android.view.MotionEvent.ACTION_DOWN:
                            // DOWN on the icon focuses the field and asks for the keyboard.
                            // Returning true keeps the EditText's own touch handling from moving
                            // the cursor there.
                            if (!pt.editText.hasFocus()) {
                                pt.editText.requestFocus();
                                android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                                    pt.editText.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.showSoftInput(pt.editText, 0);
                                }
                            }
                            return true;
                        case android.view.MotionEvent.ACTION_UP:
                            // The selection is read before setInputType and restored after it,
                            // since changing the input type can reset the selection. Password
                            // types can also change the typeface, so pt.typeface is applied again.
                            int selStart = pt.editText.getSelectionStart();
                            int selEnd = pt.editText.getSelectionEnd();
                            pt.visible = !pt.visible;
                            pt.editText.setInputType(pt.visible ?
                                android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD :
                                android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            if (pt.typeface != null) pt.editText.setTypeface(pt.typeface);
                            if (selStart >= 0 && selEnd >= 0) {
                                int len = pt.editText.getText() != null ? pt.editText.getText().length() : 0;
                                // Both ends are clamped to 0..length and put in order, so a
                                // reversed selection such as 8..3 comes back as 3..8.
                                selStart = Math.max(0, Math.min(selStart, len));
                                selEnd = Math.max(0, Math.min(selEnd, len));
                                pt.editText.setSelection(Math.min(selStart, selEnd), Math.max(selStart, selEnd));
                            }
                            pt.updateIcon();
                            return true;
                    }
                    return true;
                }
                // Touches outside the icon return false, so the EditText handles them as usual.
                return false;
            }
        }
    }
}
