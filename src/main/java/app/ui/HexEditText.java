package app.ui;

import android.content.Context;
import android.text.InputFilter;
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
            // Rejects every insertion once the current text holds maxLength characters. The check
            // uses the text before the edit. Deletions still work because they insert nothing.
            if (dest.length() >= editText.maxLength) {
                return "";
            }
            for (int i = start; i < end; ++i)  {
                final char c = source.charAt(i);
                boolean match = false;
                for (int j = 0; j < HEX_DIGITS.length; ++j) {
                    if (c == HEX_DIGITS[j]) {
                        match = true;
                        break;
                    }
                }
                // A single non-hex character rejects the whole inserted chunk. Returning null
                // accepts the input unchanged.
                if (!match) {
                    return "";
                }
            }

            return null;            
        }
        
        private HexEditText editText;
    }

    public HexEditText(Context context) {
    	this(context, null);
    }
    
    public HexEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default is 8 hex digits; setMaxChars changes it.
        maxLength = 8;
        setSingleLine();
        setInputType(0x81001);
        setFilters(new InputFilter[] { new HexInputFilter() });
        setGravity(Gravity.CENTER);
    }

    public final long getLong() {
        try {
            String text = String.valueOf(getText());
            // Parsed in int range: "7FFFFFFF" gives 2147483647, while "80000000" throws and yields
            // 0, as empty text does.
            long result = Integer.parseInt(text, 16);
            return result;
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    public final void setLong(long portExtra) {
        // Zero-padded upper case to maxLength digits, e.g. 255 with maxLength 8 gives "000000FF".
        String hs = String.format("%0" + maxLength + "X", Long.valueOf(portExtra));
        setText(hs);
        // Puts the caret after the new text.
        setSelection(getText().length());
    }
    
    /**
     * Affects later filtering and setLong padding; text already entered is left as it is.
     */
    public final void setMaxChars(int maxChars) {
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
            String text = String.valueOf(getText());
            return text;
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
