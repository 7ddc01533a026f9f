/*
 * Vertical list of table rows, one for each distinct data item, that share column widths and a
 * colour scheme. addItem measures the item's columns, builds a TableRowView for it and styles it
 * through setupChildAppearance. Setters record what changed as bits in dirtyFlags, and
 * applyAppearance then rebuilds the colour lists and restyles every child, unless an update is in
 * progress. A row click either goes to the listener or toggles an item flag, and checkbox changes
 * are passed on to the listener.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public final class ResultListLayout extends LinearLayout implements View.OnClickListener, TableRowView.CheckListener {

	interface OnItemActionListener {
		public void onItemClicked(ResultListLayout view, int id);
		public boolean onItemChecked(ResultListLayout view, int id, boolean checked);
	}
	
	private float textSize;
	private int padding;
	/**
	 * Pending-change bits: 1 size, 2 text size, 4 colours, 0x20 column widths. Only bit 4 rebuilds
	 * the colour lists, and any of 2, 4 or 0x20 restyles the rows.
	 */
	private int dirtyFlags;
	private int bkColor = Color.rgb(233, 233, 233);
	private int itemBkColor = Color.WHITE;
	private int itemBkHighlight = Color.rgb(0, 38, 154);
	private int itemTextColor = Color.DKGRAY;
	private int itemValueColor = Color.BLUE;
	private int itemTextHighlight = Color.rgb(233, 233, 233);
	private int itemValueHighlight = Color.rgb(233, 233, 233);
	private int dividerColor = Color.GRAY;
	private ColorStateList textColorList, itemValueColorList;
	private int headerTextColor = Color.WHITE;
	private int headerBkColor = Color.GRAY;
	private boolean valueBold;
	
	/**
	 * While this is true, applyAppearance returns at once and dirty bits build up until endUpdate.
	 */
	boolean updating = false;
	private ArrayList<DataModel> items = new ArrayList<DataModel>();
	/**
	 * One array shared by every row: column 0 holds -1, and each other column holds the widest
	 * text measured so far.
	 */
	private int[] columnWidths = null;
	private TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	K5TestActivity listener = null;
	
	public ResultListLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		new ColorDrawable(Color.TRANSPARENT);
		setBackgroundColor(bkColor);
		textSize = UiUtils.ptToPx(context, 9f);
		padding = UiUtils.dipToPx(context, 2f);
		dirtyFlags = 0xFF;
		applyAppearance();
	}
	
	public ResultListLayout(Context context) {
		this(context, null);
	}
	
	/**
	 * StateListDrawable takes the first matching state set. Enabled rows that are pressed or
	 * focused get the highlight colour, and any other row falls through to the item colour, with
	 * the empty set last as the catch-all.
	 */
	public final void setupChildAppearance(TableRowView child) {
		StateListDrawable d = new StateListDrawable();
		d.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed }, new ColorDrawable(itemBkHighlight));
		d.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused }, new ColorDrawable(itemBkHighlight));
		d.addState(new int[] { android.R.attr.state_enabled }, new ColorDrawable(itemBkColor));
		d.addState(new int[] { }, new ColorDrawable(itemBkColor));
		child.updating = true;
		child.setTextSize(textSize);
		child.setColumnWidths(columnWidths);
		child.setTextColor(textColorList);
		child.setValueColor(itemValueColorList);
		child.setValueBoldText(valueBold);
		child.setTextPadding(padding);
		child.setBkColorDrawable(d);
		child.setTextColorHeader(headerTextColor);
		child.setBkColorHeader(headerBkColor);
		child.setOnClickListener(this);
		child.flushPending();
	}
	
	/**
	 * Widens each column from 1 upward to fit this item's summary plus padding on both sides,
	 * measuring in bold only for the value column when valueBold is set. Widths never shrink, and
	 * a different column count replaces the array. Returns true if the array was replaced or a
	 * width grew. Example: text measuring 40.3 px with padding 2 gives (int)(40.3 + 4 + .5) = 44.
	 */
	private boolean measureColumns(DataModel item) {
		boolean dirty = false;
		int count = item.getItemCount();
		if(columnWidths == null || columnWidths.length != count) {
			dirty = true;
			columnWidths = new int[count];
			columnWidths[0] = -1;
		}
		for(int i=1; i<count; ++i) {
			String s = item.getItemSummary(i);
			boolean selected = item.getValueColumn() == i;
			int w = 0;
			if(s != null) {
				paint.setTextSize(textSize);
				paint.setTypeface(Typeface.defaultFromStyle(selected && valueBold ? Typeface.BOLD : Typeface.NORMAL));
				w = (int)(paint.measureText(s) + (padding << 1) + .5f);
			}
			if(columnWidths[i] < w) {
				columnWidths[i] = w;
				dirty = true;
			}
		}
		return dirty;
	}
	
	/**
	 * Clears every dirty bit at the end, including any that it did not act on.
	 */
	final void applyAppearance() {
		if(updating) return;
		if((dirtyFlags & 4) != 0) {
			textColorList = new ColorStateList(new int[][] {
					new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed },
					new int[] { android.R.attr.state_enabled, android.R.attr.state_focused },
					new int[] { android.R.attr.state_enabled },
					new int[] {} },
					new int[] {
					itemTextHighlight,
					itemTextHighlight,
					itemTextColor,
					itemTextColor });
			itemValueColorList = new ColorStateList(new int[][] {
					new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed },
					new int[] { android.R.attr.state_enabled, android.R.attr.state_focused },
					new int[] { android.R.attr.state_enabled },
					new int[] {} },
					new int[] {
					itemValueHighlight,
					itemValueHighlight,
					itemValueColor,
					itemValueColor });
		}
		if((dirtyFlags & 0x26) != 0) {
			int count = getChildCount();
			for(int i=0; i<count; ++i) {
				TableRowView w = (TableRowView)getChildAt(i);
				setupChildAppearance(w);
			}
			requestLayout();
		}
		dirtyFlags = 0;
	}
	
	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		dirtyFlags |= 1;
		applyAppearance();
	}

	public final void addItem(DataModel item) {
		// Duplicates, by equals, are ignored, so each item appears in at most one row.
		if(!items.contains(item)) {
			items.add(item);
			boolean dirty = measureColumns(item);
			TableRowView w = new TableRowView(getContext());
			w.setColumnWidths(columnWidths);
			w.setItem(item);
			w.setId(item.getId());
			w.setCheckboxCheckedChangeListener(this);
			setupChildAppearance(w);
			addView(w);
			// Bit 0x20 restyles every row, so earlier rows pick up the widened or replaced width
			// array.
			if(dirty) {
				dirtyFlags |= 0x20;
				applyAppearance();
			}
		}
	}
	
	public final void clearItems() {
		int count = getChildCount();
		for(int i=0; i<count; ++i) {
			TableRowView w = (TableRowView)getChildAt(i);
			w.setItem(null);
		}
		removeAllViews();
		// columnWidths is kept, so items added later are measured against the old maximum widths.
		items.clear();
	}
	
	public final void endUpdate() {
		updating = false;
		applyAppearance();
	}
	
	/**
	 * Bit 2 already restyles every row; the measuring result only adds bit 0x20. Because widths
	 * never shrink, a smaller text size keeps the old column widths.
	 */
	public final void setTextSizePx(float textSize) {
		if(this.textSize != textSize) {
			this.textSize = textSize;
			boolean dirty = false;
			for(DataModel item : items)
				dirty = measureColumns(item);
			dirtyFlags |= 2;
			if(dirty) dirtyFlags |= 0x20;
			applyAppearance();
		}
	}
	
	public final void setItemTextColor(int itemTextColor) {
		if(this.itemTextColor != itemTextColor) {
			this.itemTextColor = itemTextColor;
			dirtyFlags |= 4;
			applyAppearance();
		}
	}
	
	public final void setItemTextColorHighlight(int itemTextHighlight) {
		if(this.itemTextHighlight != itemTextHighlight) {
			this.itemTextHighlight = itemTextHighlight;
			dirtyFlags |= 4;
			applyAppearance();
		}
	}
	
	public final void setItemValueColorHighlight(int itemValueHighlight) {
		if(this.itemValueHighlight != itemValueHighlight) {
			this.itemValueHighlight = itemValueHighlight;
			dirtyFlags |= 4;
			applyAppearance();
		}
	}
	
	public final void setDividerColor(int color) {
		if(color != dividerColor) {
			dividerColor = color;
			dirtyFlags |= 4;
			applyAppearance();
		}
	}
	
	public final void setItemBkColor(int itemBkColor) {
		if(this.itemBkColor != itemBkColor) {
			this.itemBkColor = itemBkColor;
			dirtyFlags |= 4;
			applyAppearance();
		}
	}
	
	public final void setItemBkColorHighlight(int itemBkHighlight) {
		if(this.itemBkHighlight != itemBkHighlight) {
			this.itemBkHighlight = itemBkHighlight;
			dirtyFlags |= 4;
			applyAppearance();
		}
	}
	
	/**
	 * This sets only the layout's own background, so no dirty bit or restyle is needed.
	 */
	public final void setBkColor(int bkColor) {
		if(bkColor != this.bkColor) {
			this.bkColor = bkColor;
			setBackgroundColor(this.bkColor);
		}
	}
	
	public final void setItemValueColor(int valueColor) {
		if(this.itemValueColor != valueColor) {
			this.itemValueColor = valueColor;
			dirtyFlags |= 4;
			applyAppearance();
		}
	}
	
	public final void setItemValueBoldText(boolean valueBold) {
		if(this.valueBold != valueBold) {
			this.valueBold = valueBold;
			dirtyFlags |= 4;
			applyAppearance();
		}
	}
	
	/**
	 * Linear search: the first item with the id wins, and null means no item has it.
	 */
	private DataModel findItemById(int id) {
		for(DataModel item : items)
			if(item.getId() == id)
				return item;
		return null;
	}
	
	/**
	 * Flag 8 sends the click to the listener and takes precedence. Otherwise flag 1 makes the row
	 * toggle flag 2; for example, flags 1 become 3 and flags 3 become 1.
	 */
	@Override
	public final void onClick(View v) {
		TableRowView itemView = (TableRowView)v;
		int id = itemView.getId();
		DataModel model = findItemById(id);
		if(model != null) {
			int flg = model.getFlags();
			if((flg & 8) != 0) {
				if(listener != null)
					listener.onItemClicked(this, id);
			} else
			if((flg & 1) != 0) {
				// toggle action
				if((flg & 2) != 0)
					model.removeFlags(2);
				else
					model.addFlags(2);
			}
		}
	}
	
	/**
	 * Returns the listener's answer only for a known item while a listener is set; in every other
	 * case it returns false.
	 */
	@Override
	public final boolean onCheckChanged(TableRowView view, boolean newChecked) {
		int id = view.getId();
		DataModel model = findItemById(id);
		if(model != null) {
			if(listener != null)
				return listener.onItemChecked(this, id, newChecked);
		}
		return false;
	}
}
