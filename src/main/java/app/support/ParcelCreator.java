/*
 * Parcelable creator shared by three types and chosen by kind: 0 rebuilds a ScrollSavedState and
 * reads its scroll position, 1 builds a ParcelableBundle, and any other value builds a ParcelImpl;
 * newArray follows the same choice.
 */
package app.support;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;

import app.parcel.ParcelableBundle;

public final class ParcelCreator implements Parcelable.Creator {

    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object createFromParcel(Parcel source) {
        switch (kind) {
            case 0:
                ScrollSavedState savedState = new ScrollSavedState(source);
                // The int is read after the superclass state, in the same order writeToParcel
                // writes it; reading in another order would mix up the fields.
                savedState.scrollPosition = source.readInt();
                return savedState;
            case 1:
                return new ParcelableBundle(source);
            default:
                return new ParcelImpl(source);
        }
    }

    @Override
    public final Object[] newArray(int size) {
        switch (kind) {
            case 0:
                return new ScrollSavedState[size];
            case 1:
                return new ParcelableBundle[size];
            default:
                return new ParcelImpl[size];
        }
    }
}
