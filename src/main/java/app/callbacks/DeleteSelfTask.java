/*
 * Applies the result of deleting one's own account, started from general settings, on the UI
 * thread. Kind 0 clears the saved avatar and the encrypted session, empties the client token,
 * shows a toast and starts the login screen in a fresh task. Any other kind only clears the
 * settings screen's saving flag.
 */
package app.callbacks;

import android.content.Intent;
import android.widget.Toast;

import app.overlay.MiscUtil;
import app.theme.SessionManager;
import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.ui.GeneralSettingsActivity;
import com.zalreto.zalreto.ui.MainActivity;

public final class DeleteSelfTask implements Runnable {
    public final int kind;
    public final ResultDispatchTask owner;

    public DeleteSelfTask(ResultDispatchTask owner, int value) {
        this.kind = value;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MiscUtil.clearAvatar();
                SessionManager.clearEncryptedSession();
                ZalretoClient.getInstance().setToken("");
                Toast.makeText((GeneralSettingsActivity) owner.target, R.string.profile_delete_self_success, Toast.LENGTH_SHORT).show();
                Intent mainIntent = new Intent((GeneralSettingsActivity) owner.target, MainActivity.class);
                // CLEAR_TASK together with NEW_TASK drops the existing back stack, so pressing
                // back on the login screen cannot return to signed-in screens.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                ((GeneralSettingsActivity) owner.target).startActivity(mainIntent);
                ((GeneralSettingsActivity) owner.target).finish();
                break;
            default:
                ((GeneralSettingsActivity) owner.target).saving = false;
                break;
        }
    }
}
