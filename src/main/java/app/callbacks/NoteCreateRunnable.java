/*
 * Creates a note on the server from a worker thread and hands the result to NoteSaveResultRunnable
 * on the UI thread. flags carries the editor version at save time so the result can be checked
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
    public final int flags;

    public NoteCreateRunnable(final HomeActivity activity, final String title, final String content, final int flags, final Context context) {
        this.activity = activity;
        this.title = title;
        this.content = content;
        this.flags = flags;
        this.context = context;
    }

    @Override
    public final void run() {
        long noteCreate;
        String error;
        try {
            noteCreate = ZalretoClient.getInstance().noteCreate(this.title, this.content);
            error = null;
        }
        catch (ZalretoException e) {
            // A failure becomes id -1 plus the exception message, so the result runnable receives
            // the same shape for both outcomes.
            error = e.getMessage();
            noteCreate = -1L;
        }
        final NoteSaveResultRunnable result = new NoteSaveResultRunnable(this, noteCreate, error);
        this.activity.runOnUiThread(result);
    }
}
