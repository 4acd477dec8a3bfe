/*
 * List adapter that renders the home screen's filtered notes. It holds no list of its own: count,
 * items and ids are all read live from the activity's filteredNotes, so the activity must call
 * notifyDataSetChanged after changing that list. Each row shows a time, a title from
 * HomeActivity.noteTitle and a one-line summary, and gets click and long-click listeners bound to
 * its note.
 */
package app.callbacks;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.HomeActivity;

public final class NoteListAdapter extends BaseAdapter {
    public final HomeActivity activity;

    public NoteListAdapter(final HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return this.activity.filteredNotes.size();
    }

    @Override
    public Object getItem(final int position) {
        return this.activity.filteredNotes.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The row id is the note's own id rather than its position in the list.
        return ((Models.NoteItem) this.activity.filteredNotes.get(position)).id;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup viewGroup) {
        final HomeActivity activity = this.activity;
        try {
            // Recycled rows are reused. A new row is inflated only when none is offered, and it is
            // not attached to the parent, as adapter views must not be.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.item_note, viewGroup, false);
            }
            final Models.NoteItem noteItem = (Models.NoteItem) activity.filteredNotes.get(position);
            final TextView tvTime = convertView.findViewById(R.id.tvTime);
            final TextView tvTitle = convertView.findViewById(R.id.tvTitle);
            final TextView tvSummary = convertView.findViewById(R.id.tvSummary);
            String text;
            // The time falls back from createdAt to updatedAt, and then to "--" when both are
            // empty.
            if (!TextUtils.isEmpty(noteItem.createdAt)) {
                text = noteItem.createdAt;
            }
            else {
                text = noteItem.updatedAt;
            }
            String time;
            if (TextUtils.isEmpty(text)) {
                time = "--";
            }
            else {
                time = text;
            }
            tvTime.setText(time);
            tvTitle.setText(HomeActivity.noteTitle(noteItem));
            final String content = noteItem.content;
            String trimmed;
            if (content == null) {
                trimmed = "";
            }
            else {
                trimmed = content.trim();
            }
            String summary;
            // Content is trimmed first, so null or whitespace-only content gets the fixed
            // placeholder text.
            if (trimmed.isEmpty()) {
                summary = "(\u65e0\u5185\u5bb9)";
            }
            else {
                // Single-line summary, cut to 60 characters
                final String oneLine = trimmed.replace('\n', ' ');
                summary = oneLine;
                // A 75-character summary becomes its first 60 characters plus an ellipsis. A
                // summary of exactly 60 characters is kept whole.
                if (oneLine.length() > 60) {
                    summary = oneLine.substring(0, 60) + "\u2026";
                }
            }
            tvSummary.setText(summary);
            // Listeners are replaced on every bind, so a recycled view never acts on the note it
            // showed before.
            convertView.setOnClickListener(new NoteClickListener(this, noteItem));
            convertView.setOnLongClickListener(new NoteLongClickListener(this, noteItem));
            return convertView;
        }
        catch (Exception ex) {
            // Any rendering failure is logged and replaced by a plain TextView with a fixed
            // message, so one bad note does not break the whole list.
            Log.e("HomeActivity", "note item render error", ex);
            final TextView errorView = new TextView(activity);
            errorView.setText("\uff08\u6e32\u67d3\u5931\u8d25\uff09");
            return errorView;
        }
    }
}
