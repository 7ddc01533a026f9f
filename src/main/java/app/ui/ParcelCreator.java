/*
 * Supplies the Parcelable creator for GraphListView saved state, passing unparceling to
 * SavedState.CREATOR and building typed arrays.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelCreator implements Parcelable.Creator {
    
    @Override
    public final Object createFromParcel(Parcel parcel) {
        return GraphListView.SavedState.CREATOR.createFromParcel(parcel);
    }
    
    @Override
    public final Object[] newArray(int size) {
        return new GraphListView.SavedState[size];
    }
}
