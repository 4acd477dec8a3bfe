/*
 * Dialog handler bound to one recycle item that passes its activity and that item to
 * RecycleActivity.confirmPurge. It holds no other logic and keeps no state beyond the two fields.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.RecycleActivity;

public final class RecycleConfirmPurgeListener implements DialogInterface.OnClickListener {
    public final RecycleActivity activity;
    public final Models.RecycleItem item;

    public RecycleConfirmPurgeListener(final RecycleActivity activity, final Models.RecycleItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        this.activity.confirmPurge(this.item);
    }
}
