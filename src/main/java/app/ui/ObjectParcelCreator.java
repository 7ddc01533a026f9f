package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates ParcelState instances and arrays of them from parcels.
 */
final class ObjectParcelCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel source) {
		return new ParcelState(source);
	}

	@Override
	public final Object[] newArray(int size) {
		return new ParcelState[size];
	}
}
