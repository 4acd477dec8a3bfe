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
    public Object getItem(final int n) {
        return this.activity.filteredNotes.get(n);
    }

    @Override
    public long getItemId(final int n) {
        // The row id is the note's own id rather than its position in the list.
        return ((Models.NoteItem) this.activity.filteredNotes.get(n)).id;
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
            final TextView textView = (TextView)convertView.findViewById(R.id.tvTime);
            final TextView textView2 = (TextView)convertView.findViewById(R.id.tvTitle);
            final TextView textView3 = (TextView)convertView.findViewById(R.id.tvSummary);
            String text;
            // The time falls back from createdAt to updatedAt, and then to "--" when both are
            // empty.
            if (!TextUtils.isEmpty(noteItem.createdAt)) {
                text = noteItem.createdAt;
            }
            else {
                text = noteItem.updatedAt;
            }
            String s;
            if (TextUtils.isEmpty(text)) {
                s = "--";
            }
            else {
                s = text;
            }
            textView.setText(s);
            textView2.setText(HomeActivity.noteTitle(noteItem));
            final String content = noteItem.content;
            String s2;
            if (content == null) {
                s2 = "";
            }
            else {
                s2 = content.trim();
            }
            String substring;
            // Content is trimmed first, so null or whitespace-only content gets the fixed
            // placeholder text.
            if (s2.isEmpty()) {
                substring = "(\u65e0\u5185\u5bb9)";
            }
            else {
                // Single-line summary, cut to 60 characters
                final String replace = s2.replace('\n', ' ');
                substring = replace;
                // A 75-character summary becomes its first 60 characters plus an ellipsis. A
                // summary of exactly 60 characters is kept whole.
                if (replace.length() > 60) {
                    substring = replace.substring(0, 60) + "\u2026";
                }
            }
            textView3.setText(substring);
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
            final TextView textView4 = new TextView(activity);
            textView4.setText("\uff08\u6e32\u67d3\u5931\u8d25\uff09");
            return textView4;
        }
    }
}
