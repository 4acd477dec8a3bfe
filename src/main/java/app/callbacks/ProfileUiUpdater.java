/*
 * Fills the settings form with a loaded profile on the UI thread, then enables the save button
 * once the fields hold the loaded values.
 */
package app.callbacks;

import com.zalreto.zalreto.net.Models;

public final class ProfileUiUpdater implements Runnable {
    public final ProfileLoadTask task;
    public final Models.UserProfile profile;

    public ProfileUiUpdater(ProfileLoadTask pl, Models.UserProfile up) {
        this.task = pl;
        this.profile = up;
    }

    @Override
    public void run() {
        this.task.activity.nicknameInput.setText(this.profile.nickname);
        this.task.activity.emailInput.setText(this.profile.email);
        this.task.activity.phoneInput.setText(this.profile.phone);
        this.task.activity.saveButton.setEnabled(true);
    }
}
