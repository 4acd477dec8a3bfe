/*
 * Opens a tapped note in the editor. It copies the note's id, title and content into HomeActivity
 * and records the save key. It then applies the note's lock state and switches to page 2.
 */
package app.callbacks;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.HomeActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * 笔记列表项点击后载入笔记内容、读取锁定状态并切换到编辑页的点击包装类
 */
public final class NoteClickListener implements View.OnClickListener {
	public final NoteListAdapter adapter;
	public final Models.NoteItem note;
	public NoteClickListener(NoteListAdapter adapter, Models.NoteItem note) {
		this.adapter = adapter;
		this.note = note;
	}

	@Override
	public final void onClick(View v) {
		HomeActivity activity = adapter.activity;
		activity.editingNoteId = note.id;
		activity.noteTitleInput.setText(note.title != null
				? note.title : "");
		activity.noteContentInput.setText(
				note.content != null ? note.content : "");
		activity.saveErrorText.setVisibility(View.GONE);
		// Built from the same null-to-empty values placed in the inputs, so the key matches the
		// fields as opened.
		activity.lastSaveKey = HomeActivity.buildSaveKey(
				note.title != null ? note.title : "",
				note.content != null ? note.content : "");
		boolean locked = false;
		// Notes with a negative id skip the lookup and open unlocked. Otherwise the lock state
		// comes from a stored string set of note ids, and any read failure also leaves the note
		// unlocked.
		if (note.id >= 0) {
			try {
				SharedPreferences prefs = activity.getApplicationContext()
						.getSharedPreferences("zalreto_note_lock",
								Context.MODE_PRIVATE);
				Set<String> ids = prefs.getStringSet(
						"locked_note_ids", new HashSet<>());
				if (ids != null) locked = ids.contains(String.valueOf(note.id));
			} catch (Throwable ignored) {}
		}
		activity.setNoteLocked(locked, false);
		activity.showPage(2);
	}
}
