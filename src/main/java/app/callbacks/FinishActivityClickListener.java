/*
 * Shared click listener that closes its activity. Action picks the type the stored activity is
 * cast to before finish() is called: 0 AdminFeedbackActivity, 1 MessageListActivity, 2
 * RecycleActivity, 3 ThemePickerActivity, and any other value UserDataViewActivity.
 */
package app.callbacks;

import android.app.Activity;
import android.view.View;

import com.zalreto.zalreto.ui.AdminFeedbackActivity;
import com.zalreto.zalreto.ui.MessageListActivity;
import com.zalreto.zalreto.ui.RecycleActivity;
import com.zalreto.zalreto.ui.ThemePickerActivity;
import com.zalreto.zalreto.ui.UserDataViewActivity;

/**
 * 各 Activity 里「点击即 finish()」的统一 OnClickListener
 * @see AdminFeedbackActivity
 * @see UserDataViewActivity
 * @see ThemePickerActivity
 * @see MessageListActivity
 * @see RecycleActivity
 */
public final class FinishActivityClickListener implements View.OnClickListener {
    public final int action;
    public final Activity activity;

    public FinishActivityClickListener(Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Every branch ends in finish(); an action that does not match the activity's real type
        // throws ClassCastException on click.
        switch (action) {
            case 0:
                ((AdminFeedbackActivity) activity).finish();
                return;
            case 1:
                ((MessageListActivity) activity).finish();
                return;
            case 2:
                ((RecycleActivity) activity).finish();
                return;
            case 3:
                ((ThemePickerActivity) activity).finish();
                return;
            default:
                ((UserDataViewActivity) activity).finish();
                return;
        }
    }
}
