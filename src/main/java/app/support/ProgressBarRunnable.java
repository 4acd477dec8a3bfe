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
        // kind 0 隐藏进度条，其余显示
        switch (this.kind) {
            case 0:
                this.progressBar.setVisibility(View.GONE);
                return;
            default:
                System.currentTimeMillis();
                this.progressBar.setVisibility(View.VISIBLE);
                return;
        }
    }
}
