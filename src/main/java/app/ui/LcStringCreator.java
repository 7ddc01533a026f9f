/*
 * Parcelable creator that rebuilds LcString objects from a Parcel and allocates LcString arrays of
 * the requested size.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.melnovo.LcString;

public final class LcStringCreator implements Parcelable.Creator
{
	@Override
	public final Object createFromParcel(Parcel parcel) {
		return new LcString(parcel);
	}

	@Override
	public final Object[] newArray(int size) {
		return new LcString[size];
	}
}
