/*
 * The caller sets input and both colours; render then reads the stream fully, swaps the colour in
 * the text, and stores the rendered picture.
 */
package app.ui;

import android.graphics.Picture;

import com.caverock.androidsvg.SVG;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Renders an SVG (with androidsvg) into a picture, with one colour of the SVG (fillColor) replaced
 * by another (replacementColor).
 */
final class SvgParser {
	int fillColor;
	int replacementColor;
	InputStream input;
	Picture picture;

	final SvgParser render() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = input.read(buffer)) > 0; )
				bytes.write(buffer, 0, n);
			input.close();
			// Matching ignores case and alpha: fillColor 0xFF00AA11 replaces both #00aa11 and
			// #00AA11 with the replacement in lower-case hex. Any read or parse error leaves an
			// empty picture instead.
			String text = bytes.toString("UTF-8").replaceAll("(?i)#" + String.format("%06x", fillColor & 0xffffff),
					String.format("#%06x", replacementColor & 0xffffff));
			picture = SVG.getFromString(text).renderToPicture();
		} catch (Exception e) {
			picture = new Picture();
		}
		return this;
	}
}
