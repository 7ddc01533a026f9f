/*
 * Spinner adapter that shows the description of each FileFilter in the package-visible items
 * array, treating a null array as empty.
 */
package app.ui;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public final class SpinnerItemAdapter extends BaseAdapter {

	private FileChooserActivity context;
	FileFilter[] items = null;
	private float textSize;
	
	SpinnerItemAdapter(FileChooserActivity context) {
		this.context = context;
		// A throwaway simple_spinner_item view supplies the text size, in pixels, used for every
		// closed spinner view.
		TextView v = (TextView)View.inflate(this.context, android.R.layout.simple_spinner_item, null);
		this.textSize = v.getTextSize();
	}
	
	@Override
	public final int getCount() {
		if (items != null) return items.length;
		return 0;
	}

	@Override
	public final Object getItem(int position) {
		if (items != null) return items[position];
		return null;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		TextView v = (TextView)convertView;
		if (convertView == null) {
			v = (TextView)View.inflate(context, android.R.layout.simple_spinner_item, null);
		}
		// This is set on reused views too, so each one ends up at the captured size.
		v.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
		
		v.setText(items[position].description);
		return v;
	}

	@Override
	public final View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView v;
		if (convertView == null) {
			// Drop-down rows keep the size from simple_spinner_dropdown_item; only closed views
			// get the captured size.
			v = (TextView)View.inflate(context, android.R.layout.simple_spinner_dropdown_item, null);
		} else {
			v = (TextView)convertView;
		}
		v.setText(items[position].description);
		
		return v;
	}
}
