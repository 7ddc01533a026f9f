/*
 * Input filter that drops characters not allowed in file names from each edit and keeps the rest.
 */
package app.ui;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

final class FileNameFilter implements InputFilter {

	private FileChooserActivity host;
	
	FileNameFilter(FileChooserActivity host) {
		this.host = host;
	}

	
	@Override
	public final CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		boolean valid = true;
		// Allowed characters are copied in order, so typing "a/b:c" yields "abc".
		StringBuilder buffer = new StringBuilder(end - start);
		for (int i = start; i < end; ++i) {
			char c = source.charAt(i);
			if (
					isAllowedChar(c)
			) {
				buffer.append(c);
			} else {
				valid = false;
			}
		}

		if (valid) {
			return null; // keep original
		} else {
			// Spanned input keeps its styling: spans over source offsets start to start plus the
			// shortened length are copied onto the result at offset 0.
			if (source instanceof Spanned) {
				SpannableString spans = new SpannableString(buffer);
				TextUtils.copySpansFrom(
						(Spanned) source, start, start + buffer.length(),
						null, spans, 0);
				return spans;
			} else {
				return buffer;
			}
		}
	}
	
	private static boolean isAllowedChar(char c) {
		char nameFilterConst[] = {
				0,
				'<',
				'>',
				':',
				'"',
				'/',
				'\\',
				'|',
				'?',
				'*',
		};
		
		// characters not allowed in file names
		for (int i = 0; i < nameFilterConst.length; ++i) {
			// Character 0 is rejected here, before the range test.
			if (c == nameFilterConst[i]) return false;
		}
		
		//allowed: not in 00..1f interval
		return (
				c <= 0 ||
				0x1f < c
		);
	}

}
