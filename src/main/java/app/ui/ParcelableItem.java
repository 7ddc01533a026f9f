/*
 * Carries a kind, title, LcString text, flags and timestamp across a Parcel. writeToParcel and the
 * Parcel constructor handle the fields in the same order, which the CREATOR depends on. copyFrom
 * takes every field from another item and shares its text object.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.melnovo.LcString;

public final class ParcelableItem implements Parcelable {

    int kind;
    public String title;
    public LcString text;
    public int flags;
    long timestamp;


    public ParcelableItem() {
    }

    protected ParcelableItem(Parcel in) {
        kind = in.readInt();
        title = in.readString();
        // LcString's class loader lets the nested Parcelable class be found while reading.
        text = in.readParcelable(LcString.class.getClassLoader());
        flags = in.readInt();
        timestamp = in.readLong();
    }


    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(kind);
        dest.writeString(title);
        dest.writeParcelable(text, 0);
        // This is the field; the flags parameter holds parcel write flags and is not stored.
        dest.writeInt(this.flags);
        dest.writeLong(timestamp);
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    final void copyFrom(ParcelableItem other) {
        kind = other.kind;
        title = other.title;
        text = other.text;
        flags = other.flags;
        timestamp = other.timestamp;
    }

    public static final Parcelable.Creator<ParcelableItem> CREATOR = new ParcelableItemCreator();
}
