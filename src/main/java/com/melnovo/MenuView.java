/*
 * Lists the items of a native menu, addressed by menuPointer, in a grid. MenuAdapter reads each
 * item's count, text and icon through JNI. The style setters record changes in dirtyFlags (0x01
 * text size, 0x02 colors, 0x04 icon visibility). applyChanges then rebuilds the column width from
 * a measured prototype item, or the text color list, and redraws the items. updatesSuspended lets
 * callers batch several setters. onDraw strokes a rectangle around each child to draw dividers in
 * the spacing.
 */
package com.melnovo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import app.ui.IconResolver;
import app.ui.IconTextView;
import app.ui.UiUtils;

public class MenuView extends GridView {
	private static final int DEFAULT_DIVIDER_COLOR = Color.rgb(169, 169, 169);

	int bkColor = Color.rgb(233, 233, 233);
	/**
	 * Item background starts equal to the grid background.
	 */
	int itemBkColor = bkColor;
	int itemTextColor = Color.DKGRAY;
	int itemBkColorHighlight = Color.rgb(0, 38, 154);
	private int itemTextColorHighlight = Color.rgb(233, 233, 233);

	Paint dividerPaint;
	private Rect childRect = new Rect();
	private LayoutParams itemLayoutParams;

	private ColorStateList textColors;
	private float textSize;
	private boolean hasIcons;
	boolean showIcons;
	boolean updatesSuspended;
	/**
	 * 0 means no menu; the adapter then reports no items and ids of -1.
	 */
	long menuPointer; // native menu

	/**
	 * Pending work: 0x01 text size, 0x02 colors, 0x04 icon visibility; cleared by applyChanges.
	 */
	private int dirtyFlags;

	public static native int jniGetItemCount(long menuPointer);
	public static native long jniGetItemLcText(long menuPointer, int itemIndex);
	public static native int jniGetItemIconId(long menuPointer, int itemIndex);
	public static native long jniGetLcTitle(long menuPointer);
	public static native boolean jniIsAutoSelectSingleItem(long menuPointer);


	public final class MenuAdapter extends BaseAdapter {
		private MenuView menuView;

		public MenuAdapter() {
			this.menuView = MenuView.this;
		}

		@Override
		public final int getCount() {
			return menuPointer == 0 ? 0 : jniGetItemCount(menuPointer);
		}

		@Override
		public final Object getItem(int index) {
			return null;
		}

		@Override
		public final long getItemId(int index) {
			return menuPointer == 0 ? -1 : index;
		}

		@Override
		public final View getView(int pos, View view, ViewGroup viewGroup) {
			IconTextView label = null;
			// Recycled views are reused, since configureItemView resets every property each time.
			if (view == null) {
				label = new IconTextView(menuView.getContext());
			} else {
				label = (IconTextView) view;
			}

			menuView.configureItemView(label, pos);
			return label;
		}

	}

	/**
	 * A StateListDrawable uses the first state set that matches, so pressed and focused come
	 * before enabled-only, and the empty set catches disabled items. layoutFrozen brackets all
	 * changes so updateLayout runs once at the end. Index -1, used for the prototype, skips the
	 * text and icon.
	 */
	private void configureItemView(IconTextView item, int itemIndex) {
		final StateListDrawable bk = new StateListDrawable();
		bk.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed }, new ColorDrawable(itemBkColorHighlight));
		bk.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused }, new ColorDrawable(itemBkColorHighlight));
		bk.addState(new int[] { android.R.attr.state_enabled }, new ColorDrawable(itemBkColor));
		bk.addState(new int[] {}, new ColorDrawable(itemBkColor));

		final int pad = UiUtils.dipToPx(getContext(), 5f);

		item.layoutFrozen = true;
		item.setBackgroundDrawable(bk);

		final float size = textSize;
		// Relayout happens only when the size actually differs.
		if (size != item.textPaint.getTextSize()) {
			item.textPaint.setTextSize(size);
			item.requestLayout();
			item.invalidate();
		}

		item.setTextColor(textColors);
		item.setPadding(pad, pad, pad, pad);
		item.setLayoutParams(itemLayoutParams);
		// Icons are placed at the end only when the menu has icons and the user wants them shown.
		item.setStyle(!showIcons || !hasIcons ? IconTextView.ALIGN_NONE : IconTextView.ALIGN_END);

		if (menuPointer != 0 && itemIndex >= 0) {
			item.setText(LcString.getLocalized(jniGetItemLcText(menuPointer, itemIndex)));
			item.setIconId(jniGetItemIconId(menuPointer, itemIndex));
		}

		item.layoutFrozen = false;
		item.updateLayout();
	}

	public MenuView(Context context) {
		super(context);

		dividerPaint = new Paint();

		itemLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		setSelector(new ColorDrawable(Color.TRANSPARENT));
		setBackgroundColor(bkColor);
		setNumColumns(GridView.AUTO_FIT);
		setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

		dividerPaint.setStyle(Paint.Style.STROKE);
		setDividerHeight(1);
		dividerPaint.setColor(DEFAULT_DIVIDER_COLOR);

		textSize = UiUtils.ptToPx(context, 8.0F);
		setAdapter(new MenuAdapter());

		// Setting every bit makes the first applyChanges build both the text colors and the column
		// width.
		dirtyFlags = 0xff;
		applyChanges();
	}

	/**
	 * Sets 0x04 only when actual visibility flips: with hasIcons false, toggling showIcons changes
	 * nothing visible and does no work.
	 */
	private void setIconFlags(boolean hasIcons, boolean showIcons) {
		final boolean iconsWereShown = this.showIcons && this.hasIcons;
		final boolean iconsShown = hasIcons && showIcons;
		this.showIcons = showIcons;
		this.hasIcons = hasIcons;

		if (iconsShown != iconsWereShown) {
			dirtyFlags |= 0x04;
			applyChanges();
		}
	}

	final void applyChanges() {
		// While suspended the flags accumulate and are applied on the next call made after
		// resuming.
		if (updatesSuspended) return;

		boolean invalidateAdapter = false;
		if ((dirtyFlags & (0x01 | 0x04)) != 0) {
			final IconTextView prototype = new IconTextView(getContext());
			configureItemView(prototype, -1);
			// A spec of 0 is UNSPECIFIED, so the prototype reports its natural width, which
			// becomes the column width.
			prototype.measure(0, 0);
			setColumnWidth(prototype.getMeasuredWidth());
			invalidateAdapter = true;
		}
		if ((dirtyFlags & 0x02) != 0) {
			int[][] states = new int[][] {
					new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed},
					new int[]{android.R.attr.state_enabled, android.R.attr.state_focused},
					new int[]{android.R.attr.state_enabled},
					new int[]{}
				};
			int[] colors = new int[] {
					itemTextColorHighlight,
					itemTextColorHighlight,
					itemTextColor,
					itemTextColor
				};
			textColors = new ColorStateList(states, colors);
			invalidateAdapter = true;
		}

		dirtyFlags = 0;

		if (invalidateAdapter)
			invalidateViews();
	}

	@Override
    protected void onDraw(Canvas canvas){
    	super.onDraw(canvas);

        final int count = getChildCount();

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// Growing the rect by 1 px on each side puts the stroke in the spacing between cells
			// rather than over an item.
			childRect.set(
				child.getLeft() - 1,
				child.getTop() - 1,
				child.getRight() + 1,
				child.getBottom() + 1);

			canvas.drawRect(childRect, dividerPaint);
        }
    }

	public void setDividerHeight(int dividerHeight) {
		// Spacing and stroke width are kept equal so each divider exactly fills the gap between
		// cells.
		if ((int)Math.ceil(dividerPaint.getStrokeWidth()) != dividerHeight) {
			setHorizontalSpacing(dividerHeight);
			setVerticalSpacing(dividerHeight);
			dividerPaint.setStrokeWidth(dividerHeight);
			invalidate();
		}
	}

	public void setDividerColor(int color) {
		if (dividerPaint.getColor() != color)
			dividerPaint.setColor(color);
	}

	public void setTextSize(float textSize) {
		if (this.textSize != textSize) {
			this.textSize = textSize;

			dirtyFlags |= 0x01;
			applyChanges();
		}
	}

	public void setShowIcons(boolean showIcons) {
		setIconFlags(hasIcons, showIcons);
	}

	public void setItemTextColor(int itemTextColor) {
		if (this.itemTextColor != itemTextColor) {
			this.itemTextColor = itemTextColor;

			dirtyFlags |= 0x02;
			applyChanges();
		}
	}

	public void setItemTextColorHighlight(int itemTextColorHighlight) {
		if (this.itemTextColorHighlight != itemTextColorHighlight) {
			this.itemTextColorHighlight = itemTextColorHighlight;

			dirtyFlags |= 0x02;
			applyChanges();
		}
	}

	public void setItemBkColor(int bkColor) {
		if (itemBkColor != bkColor) {
			itemBkColor = bkColor;

			dirtyFlags |= 0x02;
			applyChanges();
		}
	}

	public void setItemBkColorHighlight(int bkColor) {
		if (itemBkColorHighlight != bkColor) {
			itemBkColorHighlight = bkColor;

			dirtyFlags |= 0x02;
			applyChanges();
		}
	}

	public void setBkColor(int bkColor) {
		if (bkColor != this.bkColor) {
			this.bkColor = bkColor;
			setBackgroundColor(this.bkColor);
		}
	}

	public void setMenuPointer(long menuPointer) {
		// The same pointer returns at once, keeping the current selection and adapter.
		if (menuPointer == this.menuPointer) return;

		this.menuPointer = menuPointer;

		// check whether any item has an icon
		boolean hasIcons = false;
		// The scan stops at the first item whose icon is not iconId0.
		if (this.menuPointer != 0) {
			final int count = jniGetItemCount(this.menuPointer);
			for (int i = 0; i < count; i++) {
				if (jniGetItemIconId(this.menuPointer, i) != IconResolver.iconId0) {
					hasIcons = true;
					break;
				}
			}
		}

		setIconFlags(hasIcons, showIcons);

		MenuAdapter adapter = (MenuAdapter) getAdapter();
		// Setting the adapter again after invalidating makes the grid reload the new menu from its
		// first position.
		adapter.notifyDataSetInvalidated();
		setAdapter(adapter);
	}
}
