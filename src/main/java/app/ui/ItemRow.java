/*
 * Holds one table row, with a text, a background color and a text color for each column plus a
 * header flag. It can be written to and read from a Parcel, which lets TableView's saved state
 * carry its rows. copyFrom resizes the arrays to the other row's column count before copying.
 * TableRow and TableView skip redrawing and remeasuring when sameAs reports no change.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.melnovo.LcString;

// **********************************************************
// **********************************************************
// **********************************************************
//
// ItemRow
//
// **********************************************************
// **********************************************************
// **********************************************************
public final class ItemRow implements Parcelable
{
	/**
	 * Parallel per-column arrays: string, color and textColor all have the column count as
	 * their length. copyFrom and sameAs index them together.
	 */
	public LcString[] string;
	public int[] color;
    public int[] textColor;
	public boolean isHeader;

	/**
	 * Android's Parcelable contract reads this public static CREATOR to rebuild rows from a
	 * parcel.
	 */
	public final static Parcelable.Creator<ItemRow> CREATOR = new ParcelableCreator();

	public ItemRow(int columnCount)
	{
		string = new LcString[columnCount];
		color  = new int[columnCount];
        textColor = new int[columnCount];
	}

	protected ItemRow(Parcel in)
	{
		// The read order must match writeToParcel exactly: column count, strings, colors, text
		// colors, then isHeader.
		final int columnCount = in.readInt();

		string = new LcString[columnCount];
		color = new int[columnCount];	
        textColor = new int[columnCount];
		
		// The strings come back as the parcelable array that writeParcelableArray stored, so this
		// array's length follows what was written.
		string = in.readParcelableArray(LcString.class.getClassLoader(), LcString.class);
		// readIntArray fills the preallocated array in place and needs its length to equal the
		// written one, which the leading column count ensures.
		in.readIntArray(color);
		in.readIntArray(textColor);
		
		// isHeader travels as a one-element boolean array, the same form writeToParcel uses.
		final boolean[] isHeaderArray = new boolean[1];
		in.readBooleanArray(isHeaderArray);
		isHeader = isHeaderArray[0];
	}

	@Override
	public final int describeContents()
	{
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(string.length);
		out.writeParcelableArray(string, 0);
		out.writeIntArray(color);
		out.writeIntArray(textColor);		
		out.writeBooleanArray(new boolean[] { isHeader });
	}

	final void copyFrom(ItemRow other)
	{
		// New arrays are made only when the column count differs; otherwise the existing arrays
		// are overwritten in place.
		if (string.length != other.string.length)
		{
			final int columnCount = other.string.length;
			string = new LcString[columnCount];
			color = new int[columnCount];
			textColor = new int[columnCount];
		}
		// Only element references are copied, so both rows then share the same LcString objects.
		System.arraycopy(other.string, 0, string, 0, string.length);
		System.arraycopy(other.color, 0, color, 0, color.length);
		System.arraycopy(other.textColor, 0, textColor, 0, textColor.length);
		isHeader = other.isHeader;
	}

	/**
	 * Compares per column the colors, text colors and first-language strings. A null cell on either
	 * side counts as equal.
	 */
	public final boolean sameAs(ItemRow other)
	{
		if (other == this) 
			return true;
		if (textColor.length != other.textColor.length)
			return false;
		if (color.length != other.color.length)
			return false;
		if (string.length != other.string.length)
			return false;
		for (int i = 0; i < string.length; i++)
		{
			if (color[i] != other.color[i])
				return false;
			if (textColor[i] != other.textColor[i])
				return false;
			// The same reference, including both cells being null, counts as equal.
			if (string[i] == other.string[i])
				continue;
			if ((string[i] == null) || (other.string[i] == null))
				continue;
			// Only the first language entry is compared, so two rows that differ only in other
			// languages count as the same.
			if (string[i].mLang[0].compareTo(other.string[i].mLang[0]) != 0) 
				return false;
		}
		return true;
	}
}
