/*
 * Rebuilds DtcListView.SavedState objects from a Parcel and creates typed arrays of them for
 * Android's Parcelable machinery.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

final class DtcListSavedStateCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        return new DtcListView.SavedState(in);
    }

    @Override
    public final Object[] newArray(int size) {
        return new DtcListView.SavedState[size];
    }
}
