/*
 * Rebuilds ParcelableItem objects from a parcel through the item's Parcel constructor, and makes
 * ParcelableItem arrays of the requested size.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelableItemCreator implements Parcelable.Creator {

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel in) {
        return new ParcelableItem(in);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new ParcelableItem[size];
    }
}
