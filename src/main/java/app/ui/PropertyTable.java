/*
 * Data model over a fixed array of entries, each holding text, a numeric value, a kind and flag
 * bits, plus optional item names. Setting an entry or the names notifies each registered listener,
 * and the getters derive display text, alignment and item flags from an entry. setEntryCount must
 * run before any per-index call, because those calls index the array directly.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Iterator;

public final class PropertyTable implements DataModel {
	private Entry[] entries = null;
	private ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();
	private String[] names = null;
	
	private static final class Entry {
		String text = "";
		double value = 0;
		int kind = 0;
		int flags = 0;
	}
	
	public PropertyTable() {
	}
	
	/**
	 * Replaces every entry with defaults and does not notify listeners.
	 */
	public final void setEntryCount(int count) {
		entries = new Entry[count];
		for (int i = 0; i < count; ++i) {
			entries[i] = new Entry();
		}
	}
	
	private void notifyChanged() {
		Iterator<ChangeListener> it = listeners.iterator();
		while (it.hasNext()) {
			ChangeListener listener = it.next();
			listener.onDataChanged();
		}
	}
	
	public final void setEntry(int index, int flags, String text, double value, int kind) {
		Entry entry = entries[index];
		entry.flags = flags;
		entry.text = text;
		entry.value = value;
		entry.kind = kind;
		notifyChanged();
	}
	
	public final void setNames(String[] names) {
		this.names = names;
		notifyChanged();
	}
	
	@Override
	public final int getId() {
		return 0;
	}

	@Override
	public final int getFlags() {
		return 0;
	}

	@Override
	public final void addFlags(int flagMask) {
	}

	@Override
	public final void removeFlags(int flagMask) {
	}

	@Override
	public final int getItemCount() {
		if (entries == null) return 0;
		return entries.length;
	}

	@Override
	public final String getText(int i) {
		Entry entry = entries[i];
		String txt = entry.text;
		// Entries start with empty text, so the formatted value is used only after setEntry passes
		// null text.
		if (txt == null) {
			StringBuffer buf = new StringBuffer();
			UiUtils.appendDouble(buf, entry.value, entry.kind);
			txt = buf.toString();
		}
		return txt;
	}

	@Override
	public final int getAlignment(int i) {
		Entry entry = entries[i];
		int alignment = 0;
		// Bit 0x10 gives 1 and wins over 0x20, which gives 2; with neither bit the result is 0.
		if ((entry.flags & 0x10) != 0) {
			alignment = 1;
		} else
		if ((entry.flags & 0x20) != 0) {
			alignment = 2;
		}
		
		return alignment;
	}

	@Override
	public final int getValueColumn() {
		return 0;
	}
	
	@Override
	public final void addListener(ChangeListener ch) {
		// Duplicates are ignored, so a listener is notified once per change.
		if (!listeners.contains(ch)) listeners.add(ch);
	}
	
	@Override
	public final void removeListener(ChangeListener ch) {
		if (listeners.contains(ch)) listeners.remove(ch);
	}

	@Override
	public final String getItemSummary(int i) {
		return "";
	}

	@Override
	public final String getItemName(int i) {
		// Index 3 gives "Value3" when names is null or names[3] is null.
		String txt = "Value" + i;
		if (names != null) {
			String name = names[i];
			if (name != null) txt = name;
		}
		return txt;
	}

	@Override
	public final int getItemFlags(int i) {
		Entry entry = entries[i];
		int flags = 0;
		// Flags 0x6 give 16|0x20 = 48, flags 0x2 give 16, and flags with neither 0x2 nor 0x4 give
		// 64.
		if ((entry.flags & 0x6) != 0) {
			if ((entry.flags & 0x2) != 0) {
				flags |= 16;
			}
			if ((entry.flags & 0x4) != 0) {
				flags |= 0x20;
			}
		} else {
			flags |= 64;
		}
		return flags;
	}
}
