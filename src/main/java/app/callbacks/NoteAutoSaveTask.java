/*
 * Background half of note auto-save: it updates an existing note or creates a new one. It then
 * posts either a success runnable carrying the new id, or a failure dispatch with kind 18 for
 * ZalretoException and kind 19 for anything else.
 */
package app.callbacks;

import android.content.Context;
import android.util.Log;

import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.HomeActivity;

import app.todo.TodoTaskRunnable;

// autoSave 后台线程：笔记 create/update
public final class NoteAutoSaveTask implements Runnable {
    public final HomeActivity activity;
    public final long noteId;
    public final String title;
    public final String content;
    /**
     * The edit version captured when this save started; failure handling compares it with
     * HomeActivity.editVersion.
     */
    public final int sequence;
    public final Context context;

    public NoteAutoSaveTask(HomeActivity activity, long noteId, String title, String content,
                     int sequence, Context context) {
        this.activity = activity;
        this.noteId = noteId;
        this.title = title;
        this.content = content;
        this.sequence = sequence;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            long savedId;
            // A non-negative id means the note already exists, and -1 then marks that no new id
            // was created. A negative id creates the note and keeps the id the server returns.
            if (noteId >= 0) {
                ZalretoClient.getInstance().noteUpdate(noteId, title, content);
                savedId = -1;
            } else {
                savedId = ZalretoClient.getInstance().noteCreate(title, content);
            }
            activity.runOnUiThread(new TodoTaskRunnable(1, savedId, this));
        } catch (ZalretoException e) {
            activity.runOnUiThread(new ResultDispatchTask(18, this, e));
        } catch (Exception e) {
            Log.e("HomeActivity", "auto save failed", e);
            activity.runOnUiThread(new ResultDispatchTask(19, this, e));
        }
    }
}
