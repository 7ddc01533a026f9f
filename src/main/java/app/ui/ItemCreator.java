/*
 * Parcelable creator that hands all parcel reading to LiveDataGridView.SavedState.CREATOR and
 * builds SavedState arrays of the requested size.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

final class ItemCreator
        implements Parcelable.Creator
{
    public final Object createFromParcel( Parcel source )
    {
        return LiveDataGridView.SavedState.CREATOR.createFromParcel( source );
    }

    public final Object[] newArray( int size )
    {
        return new LiveDataGridView.SavedState[ size ];
    }
}
