/*
 * After a note is deleted on the server, shows a toast and clears the locked flag stored under
 * that note's id. It then reloads the home screen's data.
 */
package app.callbacks;

import android.widget.Toast;

import app.theme.AppUtils;

public final class NoteDeletedTask implements Runnable {
    public final NoteDeleteTask task;

    public NoteDeletedTask(NoteDeleteTask noteDeleteTask) {
        this.task = noteDeleteTask;
    }

    @Override
    public void run() {
        Toast.makeText(this.task.activity, "已删除笔记", Toast.LENGTH_SHORT).show();
        AppUtils.setNoteLocked(this.task.activity, this.task.note.id, false);
        this.task.activity.loadAll();
    }
}
