package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Vertical list of the K5 result table: one ResultRowView per PropertyTable, all with the same
 * text size and colours.
 */
final class ErrorListView extends LinearLayout {
	/**
	 * While set, applyAppearance does nothing until endUpdate.
	 */
	boolean updating = false;
	ArrayList<ResultRowView> rows = new ArrayList<ResultRowView>();
	private float textSize;
	private int itemTextColor = Color.DKGRAY;
	private int itemTextHighlight = Color.rgb(233, 233, 233);
	private int itemBkColor = Color.WHITE;
	private int itemValueColor = Color.BLUE;
	private int itemValueHighlight = Color.rgb(233, 233, 233);

	ErrorListView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		textSize = UiUtils.ptToPx(context, 9f);
	}

	private static ColorStateList colors(int highlight, int color) {
		return new ColorStateList(new int[][] { new int[] { android.R.attr.state_pressed }, new int[] {} },
				new int[] { highlight, color });
	}

	final void applyAppearance() {
		if(updating) return;
		ColorStateList textColors = colors(itemTextHighlight, itemTextColor);
		ColorStateList valueColors = colors(itemValueHighlight, itemValueColor);
		for(ResultRowView row : rows) {
			row.updating = true;
			row.setTextSize(textSize);
			row.setTextColor(textColors);
			row.setValueColor(valueColors);
			row.setBkColorDrawable(new ColorDrawable(itemBkColor));
			row.updating = false;
			row.scheduleUpdate(0);
		}
	}

	final void addEntry(PropertyTable entry) {
		ResultRowView row = new ResultRowView(getContext());
		row.setItem(entry);
		rows.add(row);
		addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		applyAppearance();
	}

	final void clearEntries() {
		for(ResultRowView row : rows)
			row.setItem(null);
		rows.clear();
		removeAllViews();
	}

	final void endUpdate() {
		updating = false;
		applyAppearance();
	}

	final void setTextSizePx(float textSize) {
		this.textSize = textSize;
		applyAppearance();
	}

	final void setItemTextColor(int color) {
		itemTextColor = color;
		applyAppearance();
	}

	final void setItemTextColorHighlight(int color) {
		itemTextHighlight = color;
		applyAppearance();
	}

	final void setItemBkColor(int color) {
		itemBkColor = color;
		applyAppearance();
	}

	final void setItemValueColor(int color) {
		itemValueColor = color;
		applyAppearance();
	}

	final void setItemValueColorHighlight(int color) {
		itemValueHighlight = color;
		applyAppearance();
	}
}
