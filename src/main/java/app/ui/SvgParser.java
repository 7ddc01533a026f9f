package app.ui;

import android.graphics.Picture;

import com.caverock.androidsvg.RenderOptions;
import com.caverock.androidsvg.SVG;

import java.io.InputStream;

/**
 * Renders an SVG (with androidsvg) into a square picture of the given size, filled in one colour.
 */
final class SvgParser {
	int fillColor;
	int size;
	InputStream input;
	Picture picture;

	final SvgParser render() {
		try {
			SVG svg = SVG.getFromInputStream(input);
			svg.setDocumentWidth(size);
			svg.setDocumentHeight(size);
			picture = svg.renderToPicture(size, size, new RenderOptions().css(
					String.format("* { fill: #%06x; }", fillColor & 0xffffff)));
		} catch (Exception e) {
			picture = new Picture();
		}
		return this;
	}
}
