/*
 * Routes clicks on the general settings screen by the action code fixed at construction. 0 closes
 * the screen. 1 checks the profile fields and saves them on a new thread. 2 opens password reset.
 * Any other code asks to confirm deleting the own account. The save path reads the activity's
 * three input fields and shares its saving flag and save button with the task it starts.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import graphics.DrawableFactory;
import com.zalreto.zalreto.R;
import com.zalreto.zalreto.ui.GeneralSettingsActivity;
import com.zalreto.zalreto.ui.ResetPasswordActivity;

public final class SettingsActionListener implements View.OnClickListener {
    public final GeneralSettingsActivity activity;
    /**
     * Codes other than 0, 1 and 2 fall through the switch to the delete dialog.
     */
    public final int action;

    public SettingsActionListener(GeneralSettingsActivity actionActivity, int actionType) {
        this.action = actionType;
        this.activity = actionActivity;
    }

    @Override
    public void onClick(View v) {
        switch (this.action) {
            case 0: {
                this.activity.finish();
                return;
            }
            case 1: {
                GeneralSettingsActivity settingsActivity = this.activity;
                // While a save is in flight, further taps are ignored, so repeated clicks start at
                // most one request.
                if (settingsActivity.saving) {
                    return;
                }
                String nickname = DrawableFactory.textOf(settingsActivity.nicknameInput);
                String email = DrawableFactory.textOf(this.activity.emailInput);
                String phone = DrawableFactory.textOf(this.activity.phoneInput);
                if (TextUtils.isEmpty(nickname)) {
                    Toast.makeText(this.activity, "\u6635\u79f0\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!TextUtils.isEmpty(email) && !email.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) {
                    Toast.makeText(this.activity, "\u90ae\u7bb1\u683c\u5f0f\u4e0d\u6b63\u786e", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Accepts 5 to 20 characters of digits, plus, hyphen or whitespace, so "+86 138"
                // passes and "12a45" fails.
                if (!TextUtils.isEmpty(phone) && !phone.matches("^[0-9+\\-\\s]{5,20}$")) {
                    Toast.makeText(this.activity, "\u624b\u673a\u53f7\u683c\u5f0f\u4e0d\u6b63\u786e", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The flag and the disabled button are set before the thread starts, so a second
                // tap cannot slip in between.
                this.activity.saving = true;
                this.activity.saveButton.setEnabled(false);
                this.activity.saveButton.setText("\u4fdd\u5b58\u4e2d\u2026");
                new Thread(new ApiCallTask(this.activity, nickname, email, phone, 0)).start();
                return;
            }
            case 2: {
                Intent intent = new Intent(this.activity, ResetPasswordActivity.class);
                this.activity.startActivity(intent);
                return;
            }
        }
        // Any other action asks to confirm deleting the own account
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(R.string.profile_delete_account);
        builder.setMessage(R.string.profile_delete_self_confirm);
        builder.setPositiveButton(R.string.account_manage_delete_confirm_btn, new SettingsDialogClickListener(2, this.activity));
        builder.setNegativeButton(R.string.account_manage_delete_cancel, null);
        builder.show();
    }
}
