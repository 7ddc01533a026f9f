/*
 * Shows a list of ParcelableItem entries as DtcTextView rows, with an inner adapter that reads the
 * view's item list, format entries and style fields each time it builds a row. Style setters mark
 * what changed as bits in dirtyFlags and call applyPendingChanges. That method rebuilds the text
 * colour list and the divider for bit 2, then redraws the visible rows. The item list and the
 * format entries are written into a SavedState parcel next to the ListView's own state and
 * restored from it. setDtcItemCount and setDtcItem let a caller resize the list and update single
 * slots, and the adapter is notified only when something changed.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.melnovo.LcString;

import java.util.ArrayList;

public final class DtcListView extends ListView {
	
	/**
	 * The adapter holds no data of its own, so replacing dtcItems or dtcFormats and calling
	 * notifyDataSetChanged is enough to refresh the rows.
	 */
	final class DtcAdapter extends BaseAdapter {
		
		public int getCount() {
			return dtcItems == null ? 0 : dtcItems.size();
		}
		
		public Object getItem(int position) {
			return null;
		}
		
		public long getItemId(int position) {
			// The position is used as the id, so ids follow list order rather than item identity.
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			DtcTextView tv;
			
			// StateListDrawable uses the first state set that matches. The empty set must stay
			// last as the catch-all, and pressed or focused must come before plain enabled.
			// Recycled rows are styled again, so they show the current size, colours and formats.
			StateListDrawable bg = new StateListDrawable();
			
			bg.addState(new int[] {
				android.R.attr.state_enabled, android.R.attr.state_pressed
			}, new ColorDrawable(itemBkColorHighlight));
			bg.addState(new int[] {
				android.R.attr.state_enabled, android.R.attr.state_focused
			}, new ColorDrawable(itemBkColorHighlight));
			bg.addState(new int[] { android.R.attr.state_enabled }, new ColorDrawable(itemBkColor));
			bg.addState(new int[] {}, new ColorDrawable(itemBkColor));
			
			// The cast relies on this adapter creating only DtcTextView rows, so any recycled view
			// handed back is one of them.
			tv = convertView == null ? new DtcTextView(getContext()) : (DtcTextView)convertView;
			tv.setPadding(padding, padding, padding, padding);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			tv.setTextColor(textColor);
			tv.setBackgroundDrawable(bg);
			tv.setDtcFormatEntries(dtcFormats);
			
			// =====
			
			final ParcelableItem dtc = dtcItems.get(position);
			// The row text is the entry of mLang chosen by LcString.currentLanguage, so the shown
			// language follows that index whenever rows are rebuilt.
			tv.setDtc(dtc.title, dtc.flags, dtc.text.mLang[LcString.currentLanguage]);
			
			return tv;
		}
	}
	
	// =====
	
	static final class SavedState implements Parcelable {
		
		/**
		 * Used by onSaveInstanceState, which fills the fields directly before the parcel is
		 * written.
		 */
		public SavedState() {
		}
		
		/**
		 * This must read fields in exactly the order writeToParcel writes them: super state, the
		 * format count with colour, mask and label for each, then the item count and the items.
		 * A null format array is written as count 0 and comes back as an empty array.
		 */
		public SavedState(final Parcel in) {
			superState = in.readParcelable(null);
			
			final int formatCount = in.readInt();
			formats = new LabeledValue[formatCount];
			for (int i = 0; i < formatCount; i++) {
				formats[i] = new LabeledValue();
				formats[i].color = in.readInt();
				formats[i].mask = in.readInt();
				// Labels are read with LcString's class loader so the parcel can recreate them.
				formats[i].label = in.readParcelable(LcString.class.getClassLoader());
			}
			
			dtcItems = new ArrayList<ParcelableItem>();
			final int itemCount = in.readInt();
			for (int i = 0; i < itemCount; i++) {
				ParcelableItem dtc =
					in.<ParcelableItem> readParcelable(ParcelableItem.class.getClassLoader());
				dtcItems.add(dtc);
			}
		}
		
		// =====
		
		private Parcelable superState;
		private LabeledValue[] formats;
		private ArrayList<ParcelableItem> dtcItems;
		
		// =====
		
		public int describeContents() {
			return 0;
		}
		
		public void writeToParcel(Parcel out, int flags) {
			// The super state goes first because the Parcel constructor reads it first.
			out.writeParcelable(superState, flags);
			
			if (formats != null) {
				final int formatCount = formats.length;
				out.writeInt(formatCount);
				for (int i = 0; i < formatCount; i++) {
					out.writeInt(formats[i].color);
					out.writeInt(formats[i].mask);
					// Labels are written with flags 0 rather than the flags passed in.
					out.writeParcelable(formats[i].label, 0);
				}
			} else
				out.writeInt(0);
			
			// A null item list is written as count 0, as the formats are.
			final int itemCount = dtcItems == null ? 0 : dtcItems.size();
			out.writeInt(itemCount);
			for (int i = 0; i < itemCount; i++)
				out.writeParcelable(dtcItems.get(i), flags);
		}
		
		// =====
		
		public static final Parcelable.Creator<SavedState> CREATOR =
			new Parcelable.Creator<SavedState>() {
				
				// Parcelable requires this CREATOR to rebuild a SavedState through the Parcel
				// constructor.
				public SavedState createFromParcel(Parcel in) {
					return new SavedState(in);
				}
				
				public SavedState[] newArray(int size) {
					return new SavedState[size];
				}
			};
	}
	
	// =====
	
	private float textSize;
	/**
	 * Built by applyPendingChanges under bit 2, and the constructor sets that bit, so it is not
	 * null by the time rows are drawn.
	 */
	private ColorStateList textColor;
	private int padding;
	
	int itemBkColor = Color.WHITE;
	int itemTextColor = Color.DKGRAY;
	
	/**
	 * Background for rows that are pressed or focused, used by the state list in getView.
	 */
	int itemBkColorHighlight = 0xFF00269A;
	private int itemTextColorHighlight = 0xFFE9E9E9;
	
	int dividerColor = Color.GRAY;
	
	int bkColor = 0xFFE9E9E9;
	
	/**
	 * May be null, and each row receives it unchanged.
	 */
	LabeledValue[] dtcFormats;
	
	/**
	 * setDtcArrayList can make this null, which getCount reports as zero rows.
	 */
	ArrayList<ParcelableItem> dtcItems = new ArrayList<ParcelableItem>();
	
	// =====
	
	boolean suspended = false;
	/**
	 * Bit 1 means the text size changed and only needs a redraw. Bit 2 means colours or the
	 * divider changed, so the colour list and divider are rebuilt.
	 */
	private int dirtyFlags;
	
	final void applyPendingChanges() {
		// While suspended is true the bits stay set, so the changes pile up and are applied
		// together by the next call made with suspended false.
		if (suspended)
			return;
		
		boolean redraw = false;
		
		if ((dirtyFlags & 1) != 0) {
			redraw = true;
		}
		
		if ((dirtyFlags & 2) != 0) {
			// The state sets are in the same order as the row background, so pressed or focused
			// wins over plain enabled and the empty set catches the rest.
			textColor =
				new ColorStateList(new int[][] {
					{ android.R.attr.state_enabled, android.R.attr.state_pressed },
					{ android.R.attr.state_enabled, android.R.attr.state_focused },
					{ android.R.attr.state_enabled },
					{}
				}, new int[] { itemTextColorHighlight, itemTextColorHighlight, itemTextColor,
					itemTextColor });
			// ListView takes the divider height from the drawable, and a ColorDrawable gives none,
			// so the height is set to 1 again afterwards.
			super.setDivider(new ColorDrawable(dividerColor));
			setDividerHeight(1);
			
			redraw = true;
		}
		
		dirtyFlags = 0;
		// invalidateViews makes every visible row go through getView again, which picks up the new
		// size and colours.
		if (redraw)
			invalidateViews();
	}
	
	// =====
	
	public DtcListView(Context context) {
		super(context);
		
		// A transparent selector leaves the pressed and focused look entirely to each row's own
		// background.
		setSelector(new ColorDrawable(Color.TRANSPARENT));
		setBackgroundColor(bkColor);
		
		// Converts 8 points to pixels, and 3 dip of padding to pixels on the next line.
		textSize = UiUtils.ptToPx(context, 8.0f);
		padding = UiUtils.dipToPx(context, 3.0f);
		setDividerHeight(1);
		
		setAdapter(new DtcAdapter());
		
		// Marking every bit dirty makes the first apply build textColor and the divider before any
		// row is drawn.
		dirtyFlags = 0xFF;
		applyPendingChanges();
	}
	
	// =====
	
	public final void setDtcArrayList(ArrayList<ParcelableItem> dtcArrayList) {
		// The list is kept by reference, so setDtcItemCount and setDtcItem later change the
		// caller's list itself.
		dtcItems = dtcArrayList;
		((DtcAdapter)getAdapter()).notifyDataSetChanged();
	}
	
	public final void setDtcFormatEntries(LabeledValue[] entries) {
		dtcFormats = entries;
		((DtcAdapter)getAdapter()).notifyDataSetChanged();
	}
	
	// =====
	
	@Override
	public final Parcelable onSaveInstanceState() {
		SavedState savedState = new SavedState();
		// These are stored by reference; their contents are only read when the parcel is written.
		savedState.dtcItems = dtcItems;
		savedState.formats = dtcFormats;
		savedState.superState = super.onSaveInstanceState();
		return savedState;
	}
	
	@Override
	public final void onRestoreInstanceState(Parcelable state) {
		SavedState savedState = (SavedState)state;
		dtcItems = savedState.dtcItems;
		dtcFormats = savedState.formats;
		((DtcAdapter)getAdapter()).notifyDataSetChanged();
		// Only the part the ListView saved itself is passed up to it.
		super.onRestoreInstanceState(savedState.superState);
	}
	
	// =====
	
	public final void setTextSize(float size) {
		if (textSize != size) {
			textSize = size;
			dirtyFlags |= 1;
			applyPendingChanges();
		}
	}
	
	public final void setItemTextColor(int color) {
		if (itemTextColor != color) {
			itemTextColor = color;
			dirtyFlags |= 2;
			applyPendingChanges();
		}
	}
	
	public final void setItemTextColorHighlight(int color) {
		if (itemTextColorHighlight != color) {
			itemTextColorHighlight = color;
			dirtyFlags |= 2;
			applyPendingChanges();
		}
	}
	
	public final void setDividerColor(int color) {
		if (color != dividerColor) {
			dividerColor = color;
			dirtyFlags |= 2;
			applyPendingChanges();
		}
	}
	
	/**
	 * The row background is read directly in getView; bit 2 is set here only so the rows get
	 * redrawn.
	 */
	public final void setItemBkColor(int color) {
		if (itemBkColor != color) {
			itemBkColor = color;
			dirtyFlags |= 2;
			applyPendingChanges();
		}
	}
	
	public final void setItemBkColorHighlight(int color) {
		if (itemBkColorHighlight != color) {
			itemBkColorHighlight = color;
			dirtyFlags |= 2;
			applyPendingChanges();
		}
	}
	
	/**
	 * The view background is applied at once and needs no dirty bit or suspension.
	 */
	public final void setBkColor(int color) {
		if (color != bkColor) {
			bkColor = color;
			setBackgroundColor(bkColor);
		}
	}
	
	// =====
	
	public final void setDtcItemCount(int count) {
		boolean changed = false;
		
		// A null list, which setDtcArrayList allows, starts empty.
		if (dtcItems == null)
			dtcItems = new ArrayList<ParcelableItem>();
		
		// Trims from the end. For example, five items and count 3 removes index 4, then index 3.
		while (dtcItems.size() > count) {
			dtcItems.remove(dtcItems.size() - 1);
			changed = true;
		}
		
		while (dtcItems.size() < count) {
			// Pads with blank items, which setDtcItem can fill in later.
			dtcItems.add(new ParcelableItem());
			changed = true;
		}
		
		if (changed)
			((DtcAdapter)getAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * The position must already exist, so call setDtcItemCount first. Only flags, kind, title,
	 * the mLang[0] text and timestamp are compared. The item is copied into the existing instance,
	 * and the list is notified only when one of those differs.
	 */
	public final void setDtcItem(int position, ParcelableItem item) {
		final ParcelableItem dst = dtcItems.get(position);
		// Titles match when both are null or compareTo returns 0. For example, the same title,
		// flags, kind and text but a different timestamp still makes equals false, so copyFrom
		// runs.
		boolean equals =
			dst.flags == item.flags && dst.kind == item.kind
				&& ((dst.title != null && item.title != null && dst.title.compareTo(item.title) == 0)
				|| (dst.title == null && item.title == null));
		equals =
			equals
				&& ((dst.text != null && item.text != null && dst.text.mLang[0]
					.compareTo(item.text.mLang[0]) == 0)
					|| (dst.text == null && item.text == null))
				&& (dst.timestamp == item.timestamp);
		if (!equals) {
			dst.copyFrom(item);
			((DtcAdapter)getAdapter()).notifyDataSetChanged();
		}
	}
}
