/*
 * Single-line text field limited to hex digits and a settable maximum length, 8 by default. The
 * inner filter drops the whole insertion when the resulting text would be too long or when any
 * inserted character is not a hex digit. Values are read and written either as a long, parsed base
 * 16 and written zero-padded in uppercase to maxLength digits, or as the raw text.
 */
package app.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

/**
 * an edit control for hexadecimal value
 */
public final class HexEditText extends EditText {
    /**
     * hexadecimal filter.
     */
    final class HexInputFilter implements InputFilter {
        private HexInputFilter() {
            editText = HexEditText.this;
        }
     
        /**
         * implements InputFilter.filter
         */
        @Override
        public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Rejects an insertion that would make the text longer than maxLength characters. The
            // replaced selection does not count, and deletions still work because they insert
            // nothing.
            if (dest.length() - (dend - dstart) + (end - start) > editText.maxLength) {
                return "";
            }
            // One bad character rejects the whole inserted range. For example, pasting A1G inserts
            // nothing.
            for (int i = start; i < end; ++i)  {
                final char c = source.charAt(i);
                boolean match = false;
                for (int j = 0; j < HEX_DIGITS.length; ++j) {
                    if (c == HEX_DIGITS[j]) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    return "";
                }
            }

            // null keeps the inserted text unchanged, as InputFilter defines.
            return null;            
        }
        
        private HexEditText editText;
    }

    public HexEditText(Context context) {
    	this(context, null);
    }
    
    public HexEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxLength = 8;
        setSingleLine();
        // CAP_CHARACTERS only asks the keyboard for capitals; the filter still accepts lowercase
        // digits.
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        setFilters(new InputFilter[] { new HexInputFilter() });
        setGravity(Gravity.CENTER);
    }

    public final long getLong() {
        try {
            String text = String.valueOf(getText());
            // Parsed in long range: "80000000" gives 2147483648; empty text throws and yields 0.
            return Long.parseLong(text, 16);
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    public final void setLong(long value) {
        // For example, 255 with maxLength 8 gives 000000FF, and the cursor then moves to the end.
        setText(String.format("%0" + maxLength + "X", Long.valueOf(value)));
        setSelection(getText().length());
    }
    
    public final void setMaxChars(int maxChars) {
        // Affects only later edits and setLong padding; text already shown is not trimmed.
        maxLength = maxChars;
    }    

    private static final char[] HEX_DIGITS = new char[] {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f',
        'A', 'B', 'C', 'D', 'E', 'F'
    };

	private int maxLength;

	public final String getHexString() {
		try {
            // Returns the text as typed, which may be empty or lowercase.
            return String.valueOf(getText());
        }
        catch (NumberFormatException e) {
            return null;
        }
	}
	
	public final void setHexString(String value) {
		setText(value);
        setSelection(getText().length());
	}
}
