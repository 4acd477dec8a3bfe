/*
 * Reverts the floating input window when its field loses focus. It marks input inactive, hides the
 * soft keyboard, and sets the window back to not focusable so that key input goes to other
 * windows. It reads and writes the service's noteInputMode, noteView, noteParams, etNoteContent and
 * wm directly, so these must be set up before the input can show.
 */
package app.events;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.zalreto.zalreto.floatball.FloatBallService;

/**
 * 输入框失去焦点时的处理——关闭软键盘，并把输入窗口恢复为不可获取焦点。
 */
public final class FloatBallFocusListener implements View.OnFocusChangeListener {

    public final FloatBallService service;

    /**
     * @param service 输入框所在的悬浮球服务成员实例
     */
    public FloatBallFocusListener(FloatBallService service) {
        this.service = service;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            return;
        }
        FloatBallService svc = service;
        // Acts only while input is active and every view is present, so a repeated focus loss does
        // nothing once noteInputMode is cleared.
        if (svc.noteInputMode && svc.noteView != null && svc.noteParams != null && svc.etNoteContent != null) {
            svc.noteInputMode = false;
            InputMethodManager imm = (InputMethodManager) svc.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Without a window token the field is not attached, so there is no keyboard to close.
            if (imm != null && svc.etNoteContent.getWindowToken() != null) {
                imm.hideSoftInputFromWindow(svc.etNoteContent.getWindowToken(), 0);
            }
            WindowManager.LayoutParams params = svc.noteParams;
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.softInputMode = 0;
            try {
                svc.wm.updateViewLayout(svc.noteView, params);
            } catch (Exception ignored) {
                // 窗口可能已被移除，忽略
            }
            svc.noteView.clearFocus();
        }
    }
}
