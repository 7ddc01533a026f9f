/*
 * A ListView that shows ItemRows as a table of TableRow children sharing one set of column widths.
 * Each width is the widest measured text in that column plus padding on both sides, and it only
 * grows. Setters record changes as bits in dirtyFlags and call refreshLayout. refreshLayout
 * remeasures, chooses vertical mode when a two-column table is wider than the view, rebuilds the
 * color lists and divider, clears the flags and redraws the rows. The adapter passes every new or
 * recycled row through setupChild, which pushes the current settings into it. The rows and column
 * count are saved and restored through SavedState.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.melnovo.LcString;

import java.util.ArrayList;

// **********************************************************
// **********************************************************
// **********************************************************
//
// TableView
//
// **********************************************************
// **********************************************************
// **********************************************************
public final class TableView extends ListView
{
	final class TableAdapter extends BaseAdapter
	{
		private TableView mTableView;

		TableAdapter()
		{
			super();
			mTableView = TableView.this;
		}

		@Override
		public final int getCount()
		{
			// items can be null after setItemArrayList(null) or a restore of an empty state.
			if (items == null)
				return(0);
			return(items.size());
		}

		@Override
		public final Object getItem(int position)
		{
			return(null);
		}

		@Override
		public final long getItemId(int position)
		{
			return(position);
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent)
		{
			TableRow child;
			// A recycled row keeps its child views; setupChild then replaces its contents and
			// settings.
			if (convertView == null)
				child = new TableRow(mTableView.getContext());
			else
				child = (TableRow) convertView;

			mTableView.setupChild(child, position);
			return(child);
		}
	}

	ArrayList<ItemRow> items = new ArrayList<ItemRow>();
    /**
     * The length is the column count; setItem rejects rows of any other length.
     */
    private int[] mColumnWidths = new int[0];
	int	bkColor = Color.rgb(233, 233, 233);
	int itemBkColor = Color.WHITE;
	int itemBkColorHighlight = Color.rgb(0, 38, 154);
    int itemTextColor = Color.DKGRAY;
    boolean valueBold;
    private ColorStateList textColorList;
    private float textSizePx;
	int itemValueColor = Color.BLUE;
	private int itemTextColorHighlight = Color.rgb(233, 233, 233);
	private int itemValueColorHighlight = Color.rgb(233, 233, 233);
	int dividerColor = Color.GRAY;
	private ColorStateList valueColorList;
	private int textColorHeader = Color.WHITE;
	private int bkColorHeader = Color.GRAY;
    private int cellPadding;
	/**
	 * Bits: 0x01 view size, 0x02 text size or bold, 0x04 colors, divider or bold, 0x10 a column
	 * grew, 0x20 items replaced or resized.
	 */
	private int dirtyFlags;
	private boolean verticalMode;
	/**
	 * While true, refreshLayout returns before clearing dirtyFlags, so changes add up until a
	 * later call after it is cleared.
	 */
	boolean layoutFrozen = false;
	private TextPaint measurePaint;
    private AbsListView.LayoutParams cellLayoutParams;

	public TableView(Context context)
	{
		this(context, null);
	}

	public TableView(Context context, AttributeSet as)
	{
		super(context, as);
		measurePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		cellLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		setSelector(new ColorDrawable(Color.TRANSPARENT));
		setBackgroundColor(bkColor);
		textSizePx = UiUtils.ptToPx(context, 12.0F);
		cellPadding = UiUtils.dipToPx(context, 3.0F);
		setAdapter(new TableAdapter());
		// Every bit is marked dirty so the first refreshLayout builds the color lists and the
		// divider.
		dirtyFlags = 0xFF;
		refreshLayout();
	}

	static final class SavedState implements Parcelable
	{
		private Parcelable superState;
        private int columnCount;
		private ArrayList<ItemRow> items;

		public SavedState()
		{
		}

		public SavedState(Parcel in)
		{
			this();
			superState = in.readParcelable(null);
            columnCount = in.readInt();
            int len = in.readInt();
            items = new ArrayList<ItemRow>();
			for (int i = 0; i < len; i++)
			{
				ItemRow row = in.readParcelable(ItemRow.class.getClassLoader());
				items.add(row);
			}
		}

		@Override
		public final int describeContents()
		{
			return 0;
		}

		@Override
		public final void writeToParcel(Parcel out, int flags)
		{
			out.writeParcelable(superState, flags);
            out.writeInt(columnCount);
			// A null list is written as no rows.
			int len = items == null ? 0 : items.size();
			out.writeInt(len);
			for (int i = 0; i < len; i++)
				out.writeParcelable(items.get(i), flags);
		}

		public static final Creator<SavedState> CREATOR = new SavedStateCreator();
	}

	@Override
	public final Parcelable onSaveInstanceState()
	{
		SavedState ss = new SavedState();
        ss.columnCount = mColumnWidths.length;
		// The view's own list is stored, not a copy.
		ss.items = items;
		ss.superState = super.onSaveInstanceState();
		return(ss);
	}

	@Override
	public final void onRestoreInstanceState(Parcelable state)
	{
		SavedState ss = (SavedState) state;
		items = ss.items;
        int columnCount = ss.columnCount;
        // Only the column count is saved, so the widths reset to zero when the count differs and
        // are kept as they are otherwise.
        if (columnCount != mColumnWidths.length)
            mColumnWidths = new int[columnCount];
		((TableAdapter)getAdapter()).notifyDataSetChanged();
		super.onRestoreInstanceState(ss.superState);
	}

	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Overflow depends on the view width, so a size change triggers a full remeasure.
		dirtyFlags |= 0x01;
		refreshLayout();
	}

	final void refreshLayout()
	{
		if (layoutFrozen)
			return;

		boolean anyChanged = false;
		// Bits 0x01, 0x02 and 0x20 remeasure all rows. Bit 0x10 means measureRow has already
		// widened a column, so only the vertical mode is checked again.
		if ((dirtyFlags & (0x01 | 0x02 | 0x20)) != 0)
		{
			measureAll();
			verticalMode = columnsOverflow();
			anyChanged = true;
		}
		if ((dirtyFlags & (0x10)) != 0)
		{
			anyChanged = true;
			verticalMode = columnsOverflow();
		}
		if ((dirtyFlags & 0x4) != 0)
		{
			anyChanged = true;

			// States are listed from most to least specific, because a ColorStateList uses the
			// first entry whose states match: pressed, focused, enabled, then any.
			textColorList = new ColorStateList(
					new int[][]	{
							new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed },
							new int[] {android.R.attr.state_enabled, android.R.attr.state_focused },
							new int[] {android.R.attr.state_enabled },
							new int[] { }
					},
					new int[]	{
							itemTextColorHighlight,
							itemTextColorHighlight,
							itemTextColor,
					        itemTextColor
					});

			valueColorList = new ColorStateList(
					new int[][]	{
							new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed },
							new int[] {android.R.attr.state_enabled, android.R.attr.state_focused },
							new int[] {android.R.attr.state_enabled },
							new int[] { }
					},
					new int[]	{
							itemValueColorHighlight,
							itemValueColorHighlight,
							itemValueColor,
							itemValueColor
					});

			super.setDivider(new ColorDrawable(dividerColor));
			super.setDividerHeight(1);
		}
		// The flags are cleared whether or not anything was dirty.
		dirtyFlags = 0;
		if (anyChanged)
			invalidateViews();
	}

	public final void setupChild(TableRow c, int index)
	{
		StateListDrawable textBkgdDrawable;
		textBkgdDrawable = new StateListDrawable();
		textBkgdDrawable.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed },	new ColorDrawable(itemBkColorHighlight));
		textBkgdDrawable.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused }, new ColorDrawable(itemBkColorHighlight));
		textBkgdDrawable.addState(new int[] { android.R.attr.state_enabled }, new ColorDrawable(itemBkColor));
		textBkgdDrawable.addState(new int[] { }, new ColorDrawable(itemBkColor));

		// While suspended, the setters that go through applyFlags only store their values; reset
		// applies them together at the end.
		c.suspended = true;
		c.setRowIndex(index);
		c.setItem(items.get(index));
		c.setTextSize(textSizePx);
		c.setTextColor(textColorList);
		c.setValueColor(valueColorList);
		c.setValueBoldText(valueBold);
		c.setTextPadding(cellPadding);
		c.setColumnWidths(mColumnWidths);
		c.setVerticalMode(verticalMode);
		c.setBkColorDrawable(textBkgdDrawable);
		c.setTextColorHeader(textColorHeader);
		c.setBkColorHeader(bkColorHeader);
        c.setLayoutParams(cellLayoutParams);
		c.reset();
	}

	private boolean columnsOverflow()
	{
		if (mColumnWidths != null)
		{
            final int viewWidth = getWidth();
            // Only two-column tables switch to vertical mode. For example, widths of 120 and 200
            // in a 300-pixel view total 320, which exceeds 300, so the columns stack.
            if (mColumnWidths.length == 2)
			{
				int totalWidth = 0;
				for (int i = 0; i < mColumnWidths.length; i++)
                {
					totalWidth += mColumnWidths[i];
                }
                return viewWidth < totalWidth;
			}
		}
		return(false);
	}

    private boolean measureRow(ItemRow row)
    {
        boolean anyChanged = false;
        final int colsInUse = row.string.length;

        for (int i = 0; i < colsInUse; i++)
        {
            final LcString string = row.string[i];
            boolean valueColumn = (i == 1) && (colsInUse == 2);
            boolean thisHeader = row.isHeader;

            int width;
            if (string == null)
                width = 0;
            else
            {
                measurePaint.setTextSize(textSizePx);
                int style = (thisHeader || (valueColumn && valueBold)) ? Typeface.BOLD : Typeface.NORMAL;
                measurePaint.setTypeface(Typeface.defaultFromStyle(style));
                // The text width plus twice the padding, rounded to nearest. For example, 50.3 + 6
                // + 0.5 = 56.8, which gives 56.
                width = (int) (measurePaint.measureText(string.mLang[LcString.currentLanguage]) + (cellPadding << 1) + 0.5f);
            }
            // Widths only grow, so shorter text never narrows a column. This assumes the row has
            // no more columns than mColumnWidths.
            if (width > mColumnWidths[i])
            {
                anyChanged = true;
                mColumnWidths[i] = width;
                new StringBuilder("mColumnWidths = ").append(mColumnWidths);
            }
        }
        return(anyChanged);
    }

	private boolean measureAll()
	{
		boolean anyChanged = false;
		final int rowsUsed = items == null ? 0 : items.size();

		for (int itemIndex = 0; itemIndex < rowsUsed; itemIndex++)
		{
            anyChanged = measureRow(items.get(itemIndex));
        }
		
		return(anyChanged);
	}

	private void refreshRow(int row)
	{
		int childCount = getChildCount();
		for (int index = 0; index < childCount; index++)
		{
			TableRow v = (TableRow) getChildAt(index);
			// Only on-screen children are updated here; rows out of view get the new item through
			// setupChild when they are shown.
			if (v.rowIndex == row)
				v.setItem(items.get(row));
		}
	}

	public final void setItem(int row, ItemRow item)
	{
		ItemRow thisItem = items.get(row);
		// The row must have the table's column count.
		if (item.string.length != mColumnWidths.length)
			throw new IllegalArgumentException();
		if (!thisItem.sameAs(item))
		{
			thisItem.copyFrom(item);
            // A widened column sets 0x10, and refreshLayout redraws every row at the new width.
            if (measureRow(thisItem))
            {
                dirtyFlags |= 0x10;
                refreshLayout();
            }
            refreshRow(row);
		}
	}

	/**
	 * Rows are added or removed at the end to reach count; new rows are empty. A column count
	 * change resets all widths to zero and replaces every row with an empty one.
	 */
	public final void setItemCount(int count, int columnCount)
	{
		boolean anyChanged = false;
		// A null list, which setItemArrayList allows, starts empty.
		if (items == null)
			items = new ArrayList<ItemRow>();
		// A column count change clears every row. For example, going from 10 rows of 3 columns to
		// 5 rows of 2 columns resets the widths and leaves 5 empty 2-column rows.
		if (columnCount != mColumnWidths.length)
		{
			anyChanged = true;
			mColumnWidths = new int[columnCount];
			items.clear();
		}
		while (items.size() > count)
		{
			anyChanged = true;
			items.remove(items.size() - 1);
		}
		while (items.size() < count)
		{
			anyChanged = true;
			items.add(new ItemRow(columnCount));
		}

		if (anyChanged)
		{
		    ((TableAdapter)getAdapter()).notifyDataSetChanged();
			dirtyFlags |= 0x20;
			refreshLayout();
		}
	}

	public final void setItemArrayList(ArrayList<ItemRow> itemList)
	{
		// The list is used by reference; later changes made through the caller's list show here
		// after the next refresh.
		items = itemList;
		if (items != null)
		{
			final int rowsUsed = items.size();
			if (rowsUsed > 0)
			{
				// The column count comes from the first row; an empty or null list keeps the
				// current widths.
				final int columnCount = items.get(0).string.length;
				if (columnCount != mColumnWidths.length)
					mColumnWidths = new int[columnCount];
			}
		}
		((TableAdapter)getAdapter()).notifyDataSetChanged();
		dirtyFlags |= 0x20;
		refreshLayout();
	}

	public final void setTextSizePx(float textSize)
	{
		if (textSizePx != textSize)
		{
			textSizePx = textSize;
			dirtyFlags |= 0x02;
			refreshLayout();
		}
	}

	public final void setItemTextColor(int color)
	{
		if (itemTextColor != color)
		{
			itemTextColor = color;
			dirtyFlags |= 0x04;
			refreshLayout();
		}
	}

	public final void setItemTextColorHighlight(int color)
	{
		if (itemTextColorHighlight != color)
		{
			itemTextColorHighlight = color;
			dirtyFlags |= 0x04;
			refreshLayout();
		}
	}

	public final void setItemValueColorHighlight(int color)
	{
		if (itemValueColorHighlight != color)
		{
			itemValueColorHighlight = color;
			dirtyFlags |= 0x04;
			refreshLayout();
		}
	}

	public final void setDividerColor(int color)
	{
		if (color != dividerColor)
		{
			dividerColor = color;
			dirtyFlags |= 0x04;
			refreshLayout();
		}
	}

	public final void setItemBkColor(int color)
	{
		if (itemBkColor != color)
		{
			itemBkColor = color;
			dirtyFlags |= 0x04;
			refreshLayout();
		}
	}

	public final void setItemBkColorHighlight(int color)
	{
		if (itemBkColorHighlight != color)
		{
			itemBkColorHighlight = color;
			dirtyFlags |= 0x04;
			refreshLayout();
		}
	}

	public final void setBkColor(int color)
	{
		if (color != bkColor)
		{
			bkColor = color;
			// The background is applied directly; it sets no dirty bit.
			setBackgroundColor(bkColor);
		}
	}

	public final void setItemValueColor(int color)
	{
		if (itemValueColor != color)
		{
			itemValueColor = color;
			dirtyFlags |= 0x04;
			refreshLayout();
		}
	}

	public final void setItemValueBoldText(boolean bold)
	{
		if (bold != valueBold)
		{
			valueBold = bold;
			// Bold values are wider, so the columns are measured again.
			dirtyFlags |= 0x02 | 0x04;
			refreshLayout();
		}
	}
}
