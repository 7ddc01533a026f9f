/*
 * Shows a fixed palette of colour swatches in a six-column grid and reports the tapped colour to a
 * listener. The adapter builds the palette once in its constructor, getView paints recycled
 * swatches from it, and onItemClick reads the same list by position, so grid positions and list
 * indices match.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.ArrayList;

public final class ColorGridView extends GridView implements AdapterView.OnItemClickListener
{
	static final class ColorAdapter extends BaseAdapter
	{
		ArrayList colors;
		private Context context;

		@Override
		public final Object getItem(int position)
		{
			return null;
		}

		@Override
		public final long getItemId(int position)
		{
			return 0L;
		}

		@Override
		public final int getCount()
		{
			return colors.size();
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent)
		{
			ColorSwatchView swatch;

			// Reuses the recycled view when the grid offers one, which relies on every view in
			// this grid being a ColorSwatchView.
			if (convertView == null)
				swatch = new ColorSwatchView(context);
			else
				swatch = (ColorSwatchView)convertView;

			swatch.setColor(((Integer)colors.get(position)).intValue());
			swatch.setId(position);

			return swatch;
		}

		/**
		 * Builds 192 colours: five ramps of 32 steps (red to yellow, yellow to green, green to
		 * cyan, cyan to blue, blue to magenta), then 8 steps from magenta back toward red, then 24
		 * greys. Example: the first loop yields i = 0, 8, ..., 248 and stops before 256.
		 */
		public ColorAdapter(Context context)
		{
			colors = new ArrayList();
			this.context = context;

			for (int i = 0; i <= 255; i += 8) {
				colors.add(Integer.valueOf(Color.rgb(255, i, 0)));
			}

			for (int i = 255; i >= 0; i -= 8) {
				colors.add(Integer.valueOf(Color.rgb(i, 255, 0)));
			}

			for (int i = 0; i <= 255; i += 8) {
				colors.add(Integer.valueOf(Color.rgb(0, 255, i)));
			}

			for (int i = 255; i >= 0; i -= 8) {
				colors.add(Integer.valueOf(Color.rgb(0, i, 255)));
			}

			for (int i = 0; i <= 255; i += 8) {
				colors.add(Integer.valueOf(Color.rgb(i, 0, 255)));
			}

			for (int i = 255; i >= 0; i -= 32) {
				colors.add(Integer.valueOf(Color.rgb(255, 0, i)));
			}

			// Greys run from 255 down by 11 to 2, giving 24 shades, so pure black is not reached.
			for (int i = 255; i >= 0; i -= 11) {
				colors.add(Integer.valueOf(Color.rgb(i, i, i)));
			}
		}
	}

	interface OnColorSelectedListener
	{
		public abstract void onColorSelected(int color);
	}


	ColorPickListener listener;

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id)
	{
		// Taps are ignored while no listener is set; otherwise the colour comes from the adapter's
		// list at the tapped position.
		if (listener != null) {
			ColorAdapter adapter = (ColorAdapter)getAdapter();
			int color = ((Integer) adapter.colors.get(position)).intValue();
			listener.onColorSelected(color);
		}
	}

	@Override
	public final void onRestoreInstanceState(Parcelable state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public final Parcelable onSaveInstanceState()
	{
		return super.onSaveInstanceState();
	}

	public ColorGridView(Context context)
	{
		this(context, null, 0);
	}

	public ColorGridView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ColorGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setAdapter(new ColorAdapter(context));
		setScrollBarStyle(GridView.SCROLLBARS_INSIDE_OVERLAY);
		setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		// Six columns over 192 colours give 32 rows; columns stretch to fill the width, with 2 dp
		// gaps converted to pixels for the screen density.
		setNumColumns(6);
		setHorizontalSpacing(UiUtils.dipToPx(context, 2.0F));
		setVerticalSpacing(UiUtils.dipToPx(context, 2.0F));
		setGravity(Gravity.CENTER);
		setOnItemClickListener(this);
	}
}
