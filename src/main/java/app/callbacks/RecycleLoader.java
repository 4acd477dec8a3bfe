/*
 * Fetches the recycle-bin list from the shared client in the background, then hands the outcome
 * back on the UI thread of the RecycleActivity it was built with.
 */
package app.callbacks;

import android.app.Activity;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.net.ZalretoException;
import com.zalreto.zalreto.ui.RecycleActivity;

import java.util.List;

public final class RecycleLoader implements Runnable {
    public final RecycleActivity activity;

    public RecycleLoader(RecycleActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Activity activity = this.activity;
        try {
            List<Models.RecycleItem> data = ZalretoClient.getInstance().recycleList();
            // Success and failure both post an ErrorToastTask. Mode 12 carries the list and mode
            // 13 the exception, so that task decides what each mode shows.
            activity.runOnUiThread(new ErrorToastTask(12, this, data));
        } catch (ZalretoException e) {
            activity.runOnUiThread(new ErrorToastTask(13, this, e));
        }
    }
}
