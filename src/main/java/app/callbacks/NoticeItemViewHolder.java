/*
 * Holds the views of one notice row. SwipeTouchListener shows and hides its actionButton.
 */
package app.callbacks;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class NoticeItemViewHolder {
    public View root;
    public TextView titleView;
    public TextView timeView;
    public TextView contentView;
    public TextView badgeView;
    public Button actionButton;
}
