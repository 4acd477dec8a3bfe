/*
 * Applies the outcome of a NoteCreateRunnable. It clears the saving flag, then either records and
 * locks the new note or reports the failure. On both paths it resumes any pending save at the end.
 */
package app.callbacks;

import android.widget.Toast;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.ui.HomeActivity;

import app.theme.AppUtils;

public final class NoteSaveResultRunnable implements Runnable {
    public final NoteCreateRunnable saver;
    public final long noteId;
    public final String error;

    public NoteSaveResultRunnable(final NoteCreateRunnable saver, final long noteId, final String error) {
        this.saver = saver;
        this.noteId = noteId;
        this.error = error;
    }

    @Override
    public final void run() {
        final HomeActivity activity = saver.activity;
        activity.saving = false;
        // A positive id means the note was created. NoteCreateRunnable passes -1 on failure.
        if (noteId > 0L) {
            // saver.editVersion was captured when the save began. Only a matching version
            // updates the editor state, so a result from an older edit cannot overwrite a newer
            // one.
            if (saver.editVersion == activity.editVersion) {
                activity.editingNoteId = noteId;
            }
            AppUtils.setNoteLocked(activity, noteId, true);
            AppUtils.addWordCount(saver.content.length());
            if (!activity.isFinishing()) {
                activity.refreshData();
            }
            Toast.makeText(activity, activity.getString(R.string.home_note_locked_toast), Toast.LENGTH_SHORT).show();
        }
        else {
            if (saver.editVersion == activity.editVersion) {
                activity.lastSaveKey = "";
            }
            activity.setNoteLocked(false, false);
            final Object[] args = new Object[1];
            // A null error falls back to a fixed message as the format argument.
            args[0] = error == null ? "\u7f51\u7edc\u5f02\u5e38" : error;
            final String message = activity.getString(R.string.home_auto_save_failed, args);
            Toast.makeText(saver.context, message, Toast.LENGTH_LONG).show();
        }
        // This runs on both paths, after saving has already been cleared.
        HomeActivity.resumePendingSave(activity);
    }
}
