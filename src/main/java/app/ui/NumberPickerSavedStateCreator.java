/*
 * Lets the platform restore a NumberPickerPreference's saved state from a parcel, and makes arrays
 * whose element type is SavedState.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creator that rebuilds NumberPickerPreference.SavedState instances and arrays of them.
 */
final class NumberPickerSavedStateCreator implements Parcelable.Creator {

  @Override
  public final Object createFromParcel(Parcel source) {
    return new NumberPickerPreference.SavedState(source);
  }

  @Override
  public final Object[] newArray(int size) {
    return new NumberPickerPreference.SavedState[size];
  }
}
