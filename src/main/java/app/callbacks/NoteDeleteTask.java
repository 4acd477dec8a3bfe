/*
 * Deletes one note on the server on the thread NoteDeleteListener starts. It then posts
 * NoteDeletedTask to refresh the home screen, or an error result if the call throws.
 */
package app.callbacks;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.HomeActivity;

public final class NoteDeleteTask implements Runnable {
    public final HomeActivity activity;
    public final Models.NoteItem note;

    public NoteDeleteTask(HomeActivity activity, Models.NoteItem note) {
        this.activity = activity;
        this.note = note;
    }

    @Override
    public void run() {
        try {
            ZalretoClient.getInstance().noteDelete(this.note.id);
            // Reached only when noteDelete returns normally, so the note's local lock flag is
            // cleared only after the server call succeeded.
            this.activity.runOnUiThread(new NoteDeletedTask(this));
        }
        catch (ZalretoException e) {
            this.activity.runOnUiThread(new ResultDispatchTask(20, this, e));
        }
    }
}
