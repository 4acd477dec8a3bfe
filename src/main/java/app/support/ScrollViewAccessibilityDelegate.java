/*
 * Accessibility delegate for a NestedScrollView. It reports the view to services as a ScrollView
 * and publishes its scroll position and range on events. It offers scroll actions only in
 * directions that still have room, and carries them out by moving one visible page. The host
 * passed to every method must be a NestedScrollView, or the cast throws.
 */
package app.support;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;

import app.accessibility.AccessibilityActionRegistry;
import app.accessibility.AccessibilityNodeInfoWrapper;
import app.compat.CompatAccessibilityDelegate;

public final class ScrollViewAccessibilityDelegate extends CompatAccessibilityDelegate {
    @Override
    public final void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(host, event);
        NestedScrollView scrollView = (NestedScrollView) host;
        event.setClassName(ScrollView.class.getName());
        // getScrollRange is the largest scrollY; 0 means the content fits, and the event then
        // reports the view as not scrollable.
        boolean scrollable = scrollView.getScrollRange() > 0;
        event.setScrollable(scrollable);
        event.setScrollX(scrollView.getScrollX());
        event.setScrollY(scrollView.getScrollY());
        event.setMaxScrollX(scrollView.getScrollX());
        event.setMaxScrollY(scrollView.getScrollRange());
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoWrapper wrapper) {
        AccessibilityNodeInfo info = wrapper.info;
        // The wrapped delegate fills in the base node info first; the class name and actions set
        // below are layered on top.
        this.originalDelegate.onInitializeAccessibilityNodeInfo(host, info);
        NestedScrollView scrollView = (NestedScrollView) host;
        info.setClassName(ScrollView.class.getName());
        // A disabled view keeps the ScrollView class name but offers no scroll actions.
        if (!scrollView.isEnabled()) {
            return;
        }
        int scrollRange = scrollView.getScrollRange();
        if (scrollRange > 0) {
            info.setScrollable(true);
            // Backward and up are offered only below the top edge, and forward and down only above
            // the end of the range, e.g. scrollY 0 with range 500 offers just forward and down.
            if (scrollView.getScrollY() > 0) {
                info.addAction((AccessibilityNodeInfo.AccessibilityAction) AccessibilityActionRegistry.SCROLL_BACKWARD.action);
                info.addAction((AccessibilityNodeInfo.AccessibilityAction) AccessibilityActionRegistry.SCROLL_UP.action);
            }
            if (scrollView.getScrollY() < scrollRange) {
                info.addAction((AccessibilityNodeInfo.AccessibilityAction) AccessibilityActionRegistry.SCROLL_FORWARD.action);
                info.addAction((AccessibilityNodeInfo.AccessibilityAction) AccessibilityActionRegistry.SCROLL_DOWN.action);
            }
        }
    }

    @Override
    public final boolean performAccessibilityAction(View host, int action, Bundle args) {
        // Actions the base delegate handles return at once; only the remaining scroll actions
        // reach the code below.
        if (super.performAccessibilityAction(host, action, args)) {
            return true;
        }
        NestedScrollView scrollView = (NestedScrollView) host;
        if (!(scrollView.isEnabled())) {
            return false;
        }
        // The page size starts as the view height and is replaced by the visible on-screen height
        // when the view has no transform, so a partly clipped view scrolls by what is actually
        // visible.
        int viewportHeight = scrollView.getHeight();
        Rect rect = new Rect();
        if (scrollView.getMatrix().isIdentity() && scrollView.getGlobalVisibleRect(rect)) {
            viewportHeight = rect.height();
        }
        // Scroll forward and the scroll-down id fall through to the forward step below; scroll
        // backward and the scroll-up id take the backward branch; any other action is refused.
        if (action != AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
            if (action != AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD && action != android.R.id.accessibilityActionScrollUp) {
                if (action != android.R.id.accessibilityActionScrollDown) {
                    return false;
                }
            } else {
                int page = (viewportHeight - scrollView.getPaddingBottom()) - scrollView.getPaddingTop();
                // A backward step is one page minus the vertical padding and stops at 0, e.g.
                // height 1000, padding 50 and 50, scrollY 300 gives max(300 - 900, 0) = 0.
                int targetY = Math.max(scrollView.getScrollY() - page, 0);
                // Returns true only when the target differs from the current offset, so a request
                // already at the top reports failure.
                if (targetY != scrollView.getScrollY()) {
                    scrollView.t(0 - scrollView.getScrollX(), targetY - scrollView.getScrollY(), true);
                    return true;
                }
                return false;
            }
        }
        int page = (viewportHeight - scrollView.getPaddingBottom()) - scrollView.getPaddingTop();
        // A forward step stops at the scroll range, e.g. scrollY 300, page 900, range 1000 gives
        // min(1200, 1000) = 1000.
        int targetY = Math.min(scrollView.getScrollY() + page, scrollView.getScrollRange());
        if (targetY != scrollView.getScrollY()) {
            scrollView.t(0 - scrollView.getScrollX(), targetY - scrollView.getScrollY(), true);
            return true;
        }
        return false;
    }
}
