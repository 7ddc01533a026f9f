/*
 * Writer that collects characters into a line buffer and empties it at each newline, on flush and
 * on close; newline characters are never stored.
 */
package app.ui;

import java.io.Writer;

public final class LineBufferWriter extends Writer {
	private final String tag;
	/**
	 * Starts with room for 128 chars and grows for longer lines.
	 */
	private StringBuilder buffer = new StringBuilder(128);
	
	public LineBufferWriter(String tag) {
		this.tag = tag;
	}

	@Override
	public final void close() {
		if (buffer.length() > 0) {
			buffer.delete(0, buffer.length());
		}
	}

	@Override
	public final void flush() {
		if (buffer.length() > 0) {
			buffer.delete(0, buffer.length());
		}
	}

	@Override
	public final void write(char[] cbuf, int off, int len) {
		for (int i = 0; i < len; ++i) {
			char c;
			if ((c = cbuf[off + i]) == '\n') {
				if (buffer.length() > 0) {
					buffer.delete(0, buffer.length());
				}
			} else {
				buffer.append(c);
			}
		}
	}
	
}
