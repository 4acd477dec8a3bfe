/*
 * On the UI thread, puts the loaded profile's email into the message editor's contact field.
 */
package app.callbacks;

import android.text.TextUtils;

import com.zalreto.zalreto.net.Models;

/** EmailFillTask: fill the contact field with the profile email, if any */
public final class EmailFillTask implements Runnable {
    public final MessageEditProfileTask owner;
    public final Models.UserProfile profile;
    public EmailFillTask(MessageEditProfileTask owner, Models.UserProfile profile) { this.owner = owner; this.profile = profile; }
    public void run() {
        // A null or empty email leaves the field unchanged. The profile itself must not be null.
        if (!TextUtils.isEmpty(profile.email)) {
            owner.activity.etMsgContact.setText(profile.email);
        }
    }
}
