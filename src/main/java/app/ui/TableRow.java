/*
 * Shows one ItemRow as a LinearLayout of TextView cells, with one cell per column, or a single
 * full-width cell for a header. TableView's adapter sets suspended and then calls the setters.
 * Those that go through applyFlags only record their value, and reset then clears suspended and
 * applies all of them at once. Outside that pass, applyFlags acts immediately: bit 1 restyles the
 * cells, bit 2 sets their texts and bit 4 sets the row background. setItem copies the row into its
 * own ItemRow and rebuilds the child views only when the number of cells changes.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnovo.LcString;

// **********************************************************
// **********************************************************
// **********************************************************
//
// TableRow
//
// **********************************************************
// **********************************************************
// **********************************************************
public final class TableRow extends LinearLayout
{
	private ItemRow item;
	private ColumnView[] columnViews;
	private int[] columnWidths;
	private float textSize;
	private ColorStateList textColor;
	private ColorStateList valueColor;
	private boolean verticalMode;
	private boolean valueBold;
	private int textColorHeader;
	private int bkColorHeader;
	private int textPadding;
	private Drawable bkDrawable;
	boolean suspended;
	int rowIndex;

	public TableRow(Context context)
	{
		this(context, null);
	}

	public TableRow(Context context, AttributeSet as)
	{
		super(context, as);
		// A zero-column placeholder, so sameAs fails for the first row that has columns, and that
		// row is built.
		item = new ItemRow(0);
		textColorHeader = Color.RED;
		bkColorHeader = Color.RED;
		textSize = UiUtils.ptToPx(context, 12.0F);
		textPadding = UiUtils.dipToPx(context, 3.0F);
	}

	/**
	 * Bit 1 applies text size, bold, color and padding; bit 2 sets the text in the current
	 * language. In a two-column row, the second column is the value column, which can take
	 * valueColor and bold.
	 */
	private void updateColumn(int index, int flags)
	{
		ColumnView v = columnViews[index];
		new StringBuilder().append(this).append(" setupColumnView col = ").append(index)
				.append(" mItem = ").append(item).append(" isHeader = ").append(item.isHeader);
		if ((flags & 1) != 0)
		{
			v.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			boolean valueColumn = ((columnViews.length == 2) && (index == 1));
			boolean boldText = item.isHeader || (valueColumn && valueBold);
			v.setTypeface(null, boldText ? Typeface.BOLD : Typeface.NORMAL);
			// Header text takes the header color. For other rows the value color wins for the
			// value column, then the general text color. With neither set, the view keeps its
			// current color.
			if (item.isHeader) v.setTextColor(textColorHeader);
			else
			{
				if ((valueColumn) && (valueColor != null))
					v.setTextColor(valueColor);
				else if (textColor != null)
					v.setTextColor(textColor);
			}
			v.setPadding(textPadding, textPadding, textPadding, textPadding);
		}
		if ((flags & 2) != 0)
			v.setText(item.string[index].mLang[LcString.currentLanguage]);
	}

	public final void setItem(ItemRow other)
	{
		if (item.sameAs(other))
			return;
		// When the header status is unchanged only the texts need updating (mask 2); switching to
		// or from a header also needs restyling (mask 3).
		int optimalMask = (item.isHeader == other.isHeader) ? 2 : 3;
		item.copyFrom(other);
		// This keeps columnWidths sized to the column count before any views are built, reusing
		// old widths or 16 for new columns.
		updateWidths(item.string.length, null);
		// A header shows only column 0, in one cell that spans the row.
		int colsUsed = item.isHeader ? 1 : item.string.length;

		if ((columnViews == null) || (columnViews.length != colsUsed))
		{
			// Newly created views have no style yet, so both bits are applied.
			optimalMask = 3;
			removeAllViews();
			columnViews = new ColumnView[colsUsed];
			for (int i = 0; i < colsUsed; i++)
			{
				columnViews[i] = new ColumnView(getContext());
				int width = verticalMode || item.isHeader ? LayoutParams.MATCH_PARENT : columnWidths[i];
				addView(columnViews[i], width, LayoutParams.WRAP_CONTENT);
			}
		}
		for (int i = 0; i < colsUsed; i++)
			updateColumn(i, optimalMask);
	}

	public final void reset()
	{
		suspended = false;
		// 0xFF sets every bit, so all cells are restyled and given their text, and the background
		// is applied.
		applyFlags(0xFF);
	}

	private void applyFlags(int flags)
	{
		if (suspended)
			return;
		if ((flags & (1 | 2)) != 0)
		{
			for (int i = 0; i < columnViews.length; i++)
				updateColumn(i, flags);
		}

		if ((flags & 4) != 0)
		{
			if (item.isHeader)
			{
				// Headers get a solid color; other rows get bkDrawable, whose pressed, focused and
				// normal states TableView supplies.
				super.setBackgroundColor(bkColorHeader);
			}
			else
			{
				super.setBackgroundDrawable(bkDrawable);
			}
		}

	}

	public final void setTextSize(float textSizePx)
	{
		if (textSizePx != textSize)
		{
			textSize = textSizePx;
			applyFlags(1);
		}
	}

	public final void setTextColor(ColorStateList colorList)
	{
		if (colorList != textColor)
		{
			textColor = colorList;
			applyFlags(1);
		}
	}

	public final void setValueColor(ColorStateList colorList)
	{
		if (colorList != valueColor)
		{
			valueColor = colorList;
			applyFlags(1);
		}
	}

	/**
	 * Takes widths if given, else keeps the old values and uses 16 for new columns. The array is
	 * sized anew whenever the column count changes. Returns whether any width changed.
	 */
	private boolean updateWidths(int colsUsed, int[] widths)
	{
		boolean anyChanged = false;
		int[] oldWidths = columnWidths;

		if ((columnWidths == null) || (columnWidths.length != colsUsed))
		{
			columnWidths = new int[colsUsed];
			anyChanged = true;
		}
		for (int i = 0; i < columnWidths.length; i++)
		{
			int wanted;
			if (widths != null) wanted = widths[i];
			else
			{
				if ((oldWidths != null) && (i < oldWidths.length))
					wanted = oldWidths[i];
				else
				{
					final int dummyWidth = 16;
					wanted = dummyWidth;
				}
			}
			// anyChanged may already be true from a reallocation even when every wanted value
			// turns out to match.
			if (columnWidths[i] != wanted)
			{
				columnWidths[i] = wanted;
				anyChanged = true;
			}
		}

		return(anyChanged);
	}

	public final void setColumnWidths(int[] widths)
	{
		// When no width changed, there is no layout pass.
		if (updateWidths(widths.length, widths))
		{
			for (int i = 0; i < columnViews.length; i++)
			{
				ViewGroup.LayoutParams params = columnViews[i].getLayoutParams();

				// A header has one view, and it stays full width whatever the column widths are.
				if (verticalMode || item.isHeader)
					params.width = LayoutParams.MATCH_PARENT;
				else
					params.width = columnWidths[i];
			}
			requestLayout();
			invalidate();
		}
	}

	public final void setVerticalMode(boolean mode)
	{
		if (verticalMode != mode)
		{
			verticalMode = mode;
			// Vertical mode stacks the columns; horizontal mode lays them side by side at the
			// measured widths. A header's single column stays full width in both.
			setOrientation(verticalMode ? VERTICAL : HORIZONTAL);
			for (int i = 0; i < columnViews.length; i++)
			{
				LayoutParams params = (LayoutParams) columnViews[i].getLayoutParams();

				if (mode || item.isHeader)
					params.width = LayoutParams.MATCH_PARENT;
				else
					params.width = columnWidths[i];
			}
			requestLayout();
			invalidate();
		}
	}

	public final void setTextPadding(int padding)
	{
		if (padding != textPadding)
		{
			textPadding = padding;
			applyFlags(1);
		}
	}

	static final class ColumnView extends TextView
	{
		public ColumnView(Context context)
		{
			super(context);
		}

		@Override
		protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public final void setValueBoldText(boolean bold)
	{
		if (bold != valueBold)
		{
			valueBold = bold;
			applyFlags(1);
		}
	}

	public final void setRowIndex(int index)
	{
		rowIndex = index;
	}

	public final void setTextColorHeader(int color)
	{
		if (textColorHeader != color)
		{
			textColorHeader = color;
			applyFlags(1);
		}
	}

	/**
	 * Only the background depends on this color, so only bit 4 is applied.
	 */
	public final void setBkColorHeader(int color)
	{
		if (bkColorHeader != color)
		{
			bkColorHeader = color;
			applyFlags(4);
		}
	}

	public final void setBkColorDrawable(Drawable drawable)
	{
		if (bkDrawable != drawable)
		{
			bkDrawable = drawable;
			applyFlags(4);
		}
	}
}
