/*
 * Starts deleting one note on a new thread when the dialog button is pressed, whichever button it
 * was; NoteDeleteTask makes the server call and the refresh.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.HomeActivity;

public final class NoteDeleteListener implements DialogInterface.OnClickListener {
    public final HomeActivity activity;
    public final Models.NoteItem note;

    public NoteDeleteListener(HomeActivity activity, Models.NoteItem note) {
        this.activity = activity;
        this.note = note;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        new Thread(new NoteDeleteTask(this.activity, this.note)).start();
    }
}
