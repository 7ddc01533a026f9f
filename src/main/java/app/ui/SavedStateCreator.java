/*
 * Rebuilds TableView.SavedState objects when Android restores view state. It hands the parcel to
 * the SavedState constructor, which reads fields in the order writeToParcel wrote them, and
 * newArray only allocates an empty array of the requested length.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

// **********************************************************
// **********************************************************
// **********************************************************
//
// SavedStateCreator
//
// **********************************************************
// **********************************************************
// **********************************************************
final class SavedStateCreator implements Parcelable.Creator<TableView.SavedState>
{
	@Override
	public final TableView.SavedState createFromParcel(Parcel in)
	{
		return(new TableView.SavedState(in));
	}

	@Override
	public final TableView.SavedState[] newArray(int length)
	{
		return(new TableView.SavedState[length]);
	}
}
