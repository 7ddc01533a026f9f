package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates ColorPreference.ColorSavedState instances and arrays of them from parcels.
 */
final class ObjectParcelCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel source) {
		return new ColorPreference.ColorSavedState(source);
	}

	@Override
	public final Object[] newArray(int size) {
		return new ColorPreference.ColorSavedState[size];
	}
}
