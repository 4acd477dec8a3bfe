/*
 * Implements HostCallback and keeps only a HomeActivity reference, adding no methods of its own.
 */
package app.callbacks;

import app.support.HostCallback;

import com.zalreto.zalreto.ui.HomeActivity;

/** 首页回调 */
public final class HomeCallback implements HostCallback {
    public final HomeActivity activity;

    public HomeCallback(HomeActivity activity) {
        this.activity = activity;
    }
}
