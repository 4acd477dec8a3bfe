/*
 * UI-thread step posted by HomeProfileLoadTask with the loaded profile and notes list. It looks up
 * three stat TextViews by id and fills in the word count from profile.wordCount, the note count
 * from notes.size(), and the days since registration from AppUtils. Each view is null-checked, so
 * a stat missing from the current layout is skipped.
 */
package app.callbacks;

import android.widget.TextView;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.HomeActivity;

import java.util.List;

import app.theme.AppUtils;

/**
 * 资料统计更新：把笔记数、字数和注册天数写入页面统计项。
 */
public final class ProfileStatsUpdateTask implements Runnable {
    public final HomeProfileLoadTask owner;
    public final Models.UserProfile profile;
    public final List notes;

    public ProfileStatsUpdateTask(HomeProfileLoadTask owner, Models.UserProfile profile, List notes) {
        this.owner = owner;
        this.profile = profile;
        this.notes = notes;
    }

    @Override
    public void run() {
        HomeActivity homeActivity = owner.activity;
        TextView notesV  = homeActivity.findViewById(R.id.tvStatNotes);
        TextView wordsV  = homeActivity.findViewById(R.id.tvStatWords);
        TextView daysV   = homeActivity.findViewById(R.id.tvStatDays);
        if (wordsV != null) wordsV.setText(String.valueOf(profile.wordCount));
        if (notesV != null) notesV.setText(String.valueOf(notes.size()));
        // Days are written only when registeredAt is non-empty, otherwise the view keeps its
        // current text; the number itself comes from AppUtils, not from registeredAt.
        if (daysV != null && profile.registeredAt != null && !profile.registeredAt.isEmpty()) {
            daysV.setText(String.valueOf(AppUtils.getDaysSinceRegistered()));
        }
    }
}
