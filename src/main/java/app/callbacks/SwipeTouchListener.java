/*
 * Detects horizontal swipes on one recycle-list row and uses them to show or hide that row's
 * action button. ACTION_DOWN records the start point and resets the latch. Each ACTION_MOVE
 * measures the total offset to decide whether a swipe has begun. Once latched, the step since the
 * last move chooses the direction. UP and CANCEL clear the latch.
 */
package app.callbacks;

import android.view.MotionEvent;
import android.view.View;

import com.zalreto.zalreto.ui.RecycleActivity;

public final class SwipeTouchListener implements View.OnTouchListener {
    public final RecycleActivity activity;
    public final NoticeItemViewHolder holder;
    /**
     * downX and downY hold the raw screen position where the gesture began. lastX holds the raw x
     * of the previous move event.
     */
    public float downX;
    public float downY;
    public float lastX;
    /**
     * Set once a gesture qualifies as a horizontal swipe, and kept until the gesture ends.
     */
    public boolean swiping;

    public SwipeTouchListener(RecycleActivity activity, NoticeItemViewHolder holder) {
        this.activity = activity;
        this.holder = holder;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getRawX();
                downY = ev.getRawY();
                swiping = false;
                // Returns false so the row's own click and long-click handling still receives the
                // gesture.
                return false;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                swiping = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float totalDx = ev.getRawX() - downX;
                float totalDy = ev.getRawY() - downY;
                // A swipe needs a horizontal travel beyond touchSlop and more than 1.5 times the
                // vertical travel. For example, dx 30 and dy 15 qualifies (30 > 22.5) when
                // touchSlop is below 30, while dy 25 does not (30 < 37.5).
                if (!swiping
                        && Math.abs(totalDx) > activity.touchSlop
                        && Math.abs(totalDx) > Math.abs(totalDy) * 1.5f) {
                    swiping = true;
                }
                if (swiping) {
                    // The step since the previous move, not the total offset, sets the direction,
                    // so reversing mid-swipe hides or reveals the button straight away.
                    float step = ev.getRawX() - lastX;
                    lastX = ev.getRawX();
                    if (step < 0) {
                        // hidePurgeForAll runs before this row's button is shown and brought in
                        // front of its siblings.
                        activity.hidePurgeForAll();
                        holder.actionButton.setVisibility(View.VISIBLE);
                        holder.actionButton.bringToFront();
                    } else if (step > 0) {
                        holder.actionButton.setVisibility(View.GONE);
                    }
                }
                // Move events are consumed only while a swipe is latched.
                return swiping;
            default:
                return false;
        }
    }
}
