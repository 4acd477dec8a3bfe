/*
 * Holds the theme colors, row view and title label for one list row, all set once in the
 * constructor.
 */
package app.callbacks;

import android.view.View;
import android.widget.TextView;

import com.zalreto.zalreto.util.ThemeManager.Theme;

public final class ItemViewHolder {

    public final Theme theme;
    public final View view;
    public final TextView title;

    public ItemViewHolder(Theme theme, View view, TextView title) {
        this.theme = theme;
        this.view = view;
        this.title = title;
    }
}
