/*
 * Row view that shows a data item as one styled text block, one "name: value" line per entry, and
 * colours each value by its entry flags. Setters and data-change callbacks call scheduleUpdate
 * with bits: 1 for text style, 2 for content, 4 for background. The bits gather in pendingFlags
 * and are applied together unless updating is set. The row listens to its current item and
 * rebuilds the text on every data change.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ResultRowView extends LinearLayout implements CompoundButton.OnCheckedChangeListener, DataModel.ChangeListener {

	public interface ViewFactory {
		public WrapperFrameLayout createView(View convertView, String view_type, Context context, AttributeSet attrs);
	}
	
	public final static class ResultTextView extends TextView {

		public ResultTextView(Context context) {
			super(context);
		}

		@Override
		protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	private ResultTextView textView;
	private float textSize;
	private int textPadding;
	private DataModel item;
	private ColorStateList textColor, valueColor, resultOkColor, resultFailColor;
	private boolean valueBold;
	
	private int headerTextColor = Color.RED;
	private int headerBkColor = Color.RED;
	private Drawable background;
	
	private ViewFactory checkListener;
	
	/**
	 * While this is true, scheduleUpdate only gathers bits; the first call after it is cleared
	 * applies all of them.
	 */
	boolean updating;
	int pendingFlags;
	
	/**
	 * Bit 1 applies size, colour and padding to the text view and asks for a layout. Bits 1 or 2
	 * rebuild the text when an item is set. Bit 4 is handled in scheduleUpdate.
	 */
	private void applyFlags(int flags) {
		ResultTextView textView = this.textView;
		boolean dirty = false, relayout = false;
		if((flags & 1) != 0) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			if(textColor != null)
				textView.setTextColor(textColor);
			textView.setPadding(textPadding, textPadding, textPadding, textPadding);
			dirty = relayout = true;
		}
		// Style changes rebuild the text too, because the value colours are fixed into spans when
		// the text is built.
		if(item != null && (flags & 3) != 0) {
			int itemCount = item.getItemCount();
			int[] lengths = new int[itemCount];
			int[] valueStarts = new int[itemCount], valueEnds = new int[itemCount];
			int len = 0;
			StringBuffer buf = new StringBuffer();
			for(int i=0; i<itemCount; ++i) {
				String name = item.getItemName(i);
				lengths[i] = name.length();
				buf.append(name);
				buf.append(": ");
				// The value starts after the name and ": ". Example: name "Temp" with value "25"
				// gives a start of 6 and an end of 8, and the next line starts at 9.
				valueStarts[i] = 2 + (len += lengths[i]);	// name followed by ':' and space
				String value = item.getText(i);
				buf.append(value);
				valueEnds[i] = valueStarts[i] + value.length();
				buf.append("\n");
				len = valueEnds[i] + 1;
			}
			SpannableString spanString = new SpannableString(buf.toString());
			// Span colours are read for the text view's drawable state at build time, so they
			// don't follow later press or focus changes until the text is rebuilt.
			int[] state = textView.getDrawableState(); 
			for(int i=0; i<itemCount; ++i) {
				int flg = item.getItemFlags(i);
				// Flag 0x40 shows the value in the value colour, bold. Otherwise 0x10 or 0x20
				// marks a result, and 0x20 chooses the fail colour even when 0x10 is also set. A
				// value with none of these flags keeps the plain text colour.
				if((flg & 0x40) != 0) {
					int c = Color.BLUE;
					if(valueColor != null)
						c = valueColor.getColorForState(state, Color.BLUE);
					spanString.setSpan(new ForegroundColorSpan(c), valueStarts[i], valueEnds[i],
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spanString.setSpan(
							new StyleSpan(Typeface.BOLD), valueStarts[i], valueEnds[i],
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else if((flg & 0x30) != 0) {
					int c = Color.GREEN;
					if(resultOkColor != null)
						c = resultOkColor.getColorForState(state, Color.GREEN);
					if((flg & 0x20) != 0) {
						c = Color.RED;
						if(resultFailColor != null)
							c = resultFailColor.getColorForState(state, Color.RED);
					}
					spanString.setSpan(new ForegroundColorSpan(c), valueStarts[i], valueEnds[i],
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spanString.setSpan(
							new StyleSpan(Typeface.BOLD), valueStarts[i], valueEnds[i],
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			textView.setText(spanString);
			dirty = true;
		}
		if(dirty)
			textView.invalidate();
		if(relayout)
			textView.requestLayout();
	}

	/**
	 * Moves the change listener from the old item to the new one. Passing null detaches the row
	 * and leaves the old text on screen.
	 */
	public final void setItem(DataModel model) {
		if(item != model) {
			if(item != null)
				item.removeListener(this);
			item = model;
			if(model != null) {
				item.addListener(this);
				// Bit 4 too: a header item takes the header colour, a normal one the drawable.
				scheduleUpdate(2 | 4);
			}
		}
	}
	
	public ResultRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		textSize = UiUtils.ptToPx(context, 12f);
		textPadding = UiUtils.dipToPx(context, 3f);
		textView = new ResultTextView(context);
		textView.setClickable(false);
		addView(textView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// All bits, so the first pass applies style and background; no text is built yet because
		// item is still null.
		scheduleUpdate(0xFF);
	}
	
	public ResultRowView(Context context) {
		this(context, null);
	}
	
	/**
	 * Item flag 4 marks a header, which gets the plain header colour. Any other row, or a row with
	 * no item, gets the background drawable, which may be null.
	 */
	private void applyBackground() {
		boolean headerFlag = item != null && (item.getFlags() & 4) != 0;
		if(headerFlag)
			super.setBackgroundColor(headerBkColor);
		else
			super.setBackgroundDrawable(background);	// this will remove header background
	}
	
	@Override
	public final void onDataChanged() {
		scheduleUpdate(2);
	}
	
	public final void scheduleUpdate(int flag) {
		pendingFlags |= flag;
		if(updating) return;
		if((pendingFlags & 4) != 0)
			applyBackground();
		applyFlags(pendingFlags);
		pendingFlags = 0;
	}
	
	public final void setTextSize(float textSize) {
		if(textSize != this.textSize) {
			this.textSize = textSize;
			scheduleUpdate(1);
		}
	}
	
	public final void setTextColor(ColorStateList colorStateList) {
		if(colorStateList != this.textColor) {
			this.textColor = colorStateList;
			scheduleUpdate(1);			
		}
	}
	
	public final void setValueColor(ColorStateList colorStateList) {
		if(colorStateList != this.valueColor) {
			this.valueColor = colorStateList;
			scheduleUpdate(1);
		}
	}
	
	public final void setResultOKColorStateList(ColorStateList colorStateList) {
		if(colorStateList != this.resultOkColor) {
			this.resultOkColor = colorStateList;
			scheduleUpdate(1);
		}
	}
	
	public final void setResultFAILColorStateList(ColorStateList colorStateList) {
		if(colorStateList != this.resultFailColor) {
			this.resultFailColor = colorStateList;
			scheduleUpdate(1);
		}
	}
	
	public final void setTextPadding(int padding) {
		if(padding != this.textPadding) {
			this.textPadding = padding;
			scheduleUpdate(1);
		}
	}
	
	public final void setValueBoldText(boolean bold) {
		if(valueBold != bold) {
			this.valueBold = bold;
			scheduleUpdate(1);
		}
	}
	
	public final void setTextColorHeader(int color) {
		if(headerTextColor != color) {
			headerTextColor = color;
			scheduleUpdate(1);
		}
	}
	
	/**
	 * Only bit 4 is set, since the header colour affects just the background.
	 */
	public final void setBkColorHeader(int color) {
		if(headerBkColor != color) {
			headerBkColor = color;
			scheduleUpdate(4);
		}
	}
	
	public final void setBkColorDrawable(Drawable background) {
		if(this.background != background) {
			this.background = background;
			scheduleUpdate(4);
		}
	}

	public final void setCheckboxCheckedChangeListener(ViewFactory listener) {
		this.checkListener = listener;
	}
	
	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}
}
