/*
 * Reacts only after the text has changed, and the mode picks the screen. Mode 0 treats the
 * activity as AccountManageActivity and reapplies its filter. Any other mode treats it as
 * HomeActivity and searches for the new text.
 */
package app.callbacks;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;

import com.zalreto.zalreto.ui.AccountManageActivity;
import com.zalreto.zalreto.ui.HomeActivity;

public final class TextChangeListener implements TextWatcher {
    public final int mode;
    public final Activity activity;

    public TextChangeListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        switch (mode) {
            case 0:
                // The cast requires mode 0 to be paired with an AccountManageActivity. Any other
                // mode needs a HomeActivity, or afterTextChanged throws ClassCastException.
                AccountManageActivity aActivity = (AccountManageActivity) activity;
                aActivity.applyFilter();
                return;
            default:
                HomeActivity hActivity = (HomeActivity) activity;
                hActivity.applySearch(s.toString());
        }
    }
}
