/*
 * Parcelable creator that rebuilds ColorPreference.ColorSavedState from a Parcel and allocates
 * typed arrays of it.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelStateCreator implements Parcelable.Creator
{
   public final Object createFromParcel (Parcel in)
   {
      return new ColorPreference.ColorSavedState (in);
   }

   public final Object[] newArray (int size)
   {
      return new ColorPreference.ColorSavedState[size];
   }
}
