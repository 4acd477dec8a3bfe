/*
 * Long-press handler for a note row that asks for confirmation before deleting. The dialog's
 * positive button passes the note to a NoteDeleteListener bound to the adapter's HomeActivity. The
 * negative button has no listener and just closes the dialog.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.view.View;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.HomeActivity;

public final class NoteLongClickListener implements View.OnLongClickListener {
    public final NoteListAdapter adapter;
    public final Models.NoteItem note;

    public NoteLongClickListener(NoteListAdapter adapter, Models.NoteItem note) {
        this.adapter = adapter;
        this.note = note;
    }

    @Override
    public final boolean onLongClick(final View view) {
        final HomeActivity activity = this.adapter.activity;
        new AlertDialog.Builder(activity).setTitle("\u5220\u9664\u7b14\u8bb0").setMessage("\u786e\u5b9a\u5220\u9664\u8be5\u7b14\u8bb0\u5417\uff1f").setPositiveButton("\u5220\u9664", new NoteDeleteListener(activity, note)).setNegativeButton("\u53d6\u6d88", null).show();
        // Returning true marks the long press as consumed, so the row's ordinary click does not
        // also fire.
        return true;
    }
}
