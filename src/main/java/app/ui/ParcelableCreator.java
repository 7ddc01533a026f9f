/*
 * Parcelable creator that rebuilds ItemRow objects from a parcel and makes ItemRow arrays.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelableCreator implements Parcelable.Creator{
	@Override
	public final Object createFromParcel(Parcel source) {
		return new ItemRow(source);
	}

	@Override
	public final Object[] newArray(int size) {
		return new ItemRow[size];
	}
}
