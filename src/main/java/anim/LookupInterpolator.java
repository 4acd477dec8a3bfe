/*
 * Maps animation progress to output by linear interpolation between evenly spaced samples.
 */
package anim;

import android.view.animation.Interpolator;

/**
 * 基于采样点数组进行分段线性插值的基类。
 */
public abstract class LookupInterpolator implements Interpolator {
    public final float[] samples;
    public final float segmentWidth;

    public LookupInterpolator(float[] samples) {
        super();
        this.samples = samples;
        segmentWidth = 1.0f / (samples.length - 1);
    }

    @Override
    public final float getInterpolation(float t) {
        // Returns exactly 0 and 1 at the ends, whatever the first and last samples hold.
        if (t >= 1.0f) {
            return 1.0f;
        }
        if (t <= 0.0f) {
            return 0.0f;
        }
        // The index is capped at length minus 2 so that i+1 stays in range. With 5 samples and t
        // 0.6, i is 2 and segT is 0.4, so the result is samples[2] plus 0.4 of the gap to
        // samples[3].
        int i = Math.min((int) (t * (samples.length - 1)), samples.length - 2);
        float segT = (t - i * segmentWidth) / segmentWidth;
        float v1 = samples[i];
        float v2 = samples[i + 1];
        return v1 + (segT * (v2 - v1));
    }
}
