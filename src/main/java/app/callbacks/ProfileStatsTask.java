/*
 * Writes the profile screen's statistics on the UI thread: the profile's word count, the size of
 * the given notes list, and days since registration.
 */
package app.callbacks;

import android.app.Activity;
import android.widget.TextView;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import app.theme.AppUtils;

import java.util.List;

/** ProfileStatsTask: update stats UI via runOnUiThread */
public final class ProfileStatsTask implements Runnable {
    public final ProfileStatsLoadTask owner;
    public final Models.UserProfile profile;
    public final List notes;
    public ProfileStatsTask(ProfileStatsLoadTask owner, Models.UserProfile profile, List notes) {
        this.owner = owner; this.profile = profile; this.notes = notes;
    }
    public void run() {
        Activity a = owner.activity;
        Models.UserProfile p = profile;
        ((TextView) a.findViewById(R.id.tvStatWords)).setText(String.valueOf(p.wordCount));
        ((TextView) a.findViewById(R.id.tvStatNotes)).setText(String.valueOf(notes.size()));
        // The days stat is set only when registeredAt is non-empty; otherwise the view keeps its
        // previous text. The number shown comes from AppUtils.getDaysSinceRegistered, not from
        // this field.
        if (p.registeredAt != null && !p.registeredAt.isEmpty()) {
            ((TextView) a.findViewById(R.id.tvStatDays)).setText(String.valueOf(AppUtils.getDaysSinceRegistered()));
        }
    }
}
