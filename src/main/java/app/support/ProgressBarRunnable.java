/*
 * Runnable that applies a visibility change to a ContentLoadingProgressBar when run, hiding it
 * when kind is 0 and showing it for any other value.
 */
package app.support;

import android.view.View;

import androidx.core.widget.ContentLoadingProgressBar;

public final class ProgressBarRunnable implements Runnable {

    /**
     * Chooses hide (0) or show (any other value) each time run is called.
     */
    public final int kind;

    public final ContentLoadingProgressBar progressBar;

    public ProgressBarRunnable(ContentLoadingProgressBar progressBar, int kind) {
        this.kind = kind;
        this.progressBar = progressBar;
    }

    @Override
    public final void run() {
        int i = this.kind;
        View target = this.progressBar;
        // kind 0 隐藏进度条，其余显示
        switch (i) {
            case 0:
                target.setVisibility(8);
                return;
            default:
                System.currentTimeMillis();
                target.setVisibility(0);
                return;
        }
    }
}
