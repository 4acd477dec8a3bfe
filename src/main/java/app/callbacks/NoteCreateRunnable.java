/*
 * Creates a note on the server from a worker thread and hands the result to NoteSaveResultRunnable
 * on the UI thread. editVersion is the editor version at save time, so the result can be checked
 * against later edits, and context is used for the failure toast.
 */
package app.callbacks;

import android.content.Context;

import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.HomeActivity;

public final class NoteCreateRunnable implements Runnable {
    public final HomeActivity activity;
    public final Context context;
    public final String title;
    public final String content;
    public final int editVersion;

    public NoteCreateRunnable(final HomeActivity activity, final String title, final String content, final int editVersion, final Context context) {
        this.activity = activity;
        this.title = title;
        this.content = content;
        this.editVersion = editVersion;
        this.context = context;
    }

    @Override
    public final void run() {
        long noteId;
        String error;
        try {
            noteId = ZalretoClient.getInstance().noteCreate(this.title, this.content);
            error = null;
        }
        catch (ZalretoException e) {
            // A failure becomes id -1 plus the exception message, so the result runnable receives
            // the same shape for both outcomes.
            error = e.getMessage();
            noteId = -1L;
        }
        this.activity.runOnUiThread(new NoteSaveResultRunnable(this, noteId, error));
    }
}
