package app.callbacks;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.zalreto.zalreto.ui.AccountManageActivity;
import com.zalreto.zalreto.ui.HomeActivity;

public final class EditorActionHandler implements android.widget.TextView.OnEditorActionListener {
    public final int action;
    public final Activity activity;
    public EditorActionHandler(Activity activity, int action) { this.action = action; this.activity = activity; }
    public boolean onEditorAction(final android.widget.TextView v, int actionId, KeyEvent event) {
        switch(action) {
            case 0:
                // Returning true consumes the action; false leaves other IME actions to the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ((AccountManageActivity)activity).applyFilter();
                    return true;
                }
                return false;
            default:
                // The event may be null for soft-keyboard actions, so it is checked before reading
                // its action and key code. Only the key-down of Enter counts.
                boolean isFromEnter = event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NONE || isFromEnter) {
                    ((HomeActivity)activity).saveNewTodo("", "");
                    return true;
                }
                return false;
        }
    }
}
