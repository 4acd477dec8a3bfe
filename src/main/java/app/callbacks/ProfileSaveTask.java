/*
 * Runs on the UI thread after a profile update started by ApiCallTask kind 0. Kind 0 handles
 * success: it re-saves the session with the owner's primary string as the new value, keeps the
 * stored token, username, role and user id, shows a short toast and closes the settings screen.
 * Kind 1 is always posted from a finally block, so it runs after either outcome and resets the
 * saving flag and the save button.
 */
package app.callbacks;

import android.widget.Toast;

import app.theme.SessionManager;
import com.zalreto.zalreto.R;
import com.zalreto.zalreto.ui.GeneralSettingsActivity;

public final class ProfileSaveTask implements Runnable {
    public final int kind;
    public final ApiCallTask owner;

    public ProfileSaveTask(ApiCallTask owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                SessionManager.saveSession(

                        SessionManager.getSessionString("token"),

                        SessionManager.getSessionString("username"),
                        owner.primary,

                        SessionManager.getSessionString("role"),
                        SessionManager.getUserId()
                );
                Toast.makeText(((GeneralSettingsActivity) owner.activity), "已保存", Toast.LENGTH_SHORT).show();
                ((GeneralSettingsActivity) owner.activity).finish();
                break;
            default:
                ((GeneralSettingsActivity) owner.activity).saving = false;
                ((GeneralSettingsActivity) owner.activity).saveButton.setEnabled(true);
                ((GeneralSettingsActivity) owner.activity).saveButton.setText(((GeneralSettingsActivity) owner.activity).getString(R.string.profile_save));
                break;
        }
    }
}
