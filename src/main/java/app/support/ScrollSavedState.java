/*
 * View saved state that carries one scroll position along with the parent state; the position is
 * written after the superclass data and read back by ParcelCreator with kind 0.
 */
package app.support;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public final class ScrollSavedState extends View.BaseSavedState {
    public static final Parcelable.Creator<ScrollSavedState> CREATOR = new ParcelCreator(0);

    /**
     * Scroll offset to restore; it stays 0 when the state is built from a superState and the
     * offset is never set.
     */
    public int scrollPosition;

    @Override
    public final String toString() {
        return "HorizontalScrollView.SavedState{" + Integer.toHexString(System.identityHashCode(this)) + " scrollPosition=" + this.scrollPosition + "}";
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(this.scrollPosition);
    }

    public ScrollSavedState(Parcel source) {
        super(source);
    }

    public ScrollSavedState(Parcelable superState) {
        super(superState);
    }
}
