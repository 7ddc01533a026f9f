/*
 * Model for one numeric row shown as three columns: a localized title, the current value formatted
 * to precision digits, and a localized trailing text. Both texts are picked from the LcString
 * arrays by LcString.currentLanguage when they are read. getItemSummary returns the widest text
 * each column may need. notifyListeners calls onDataChanged on each registered listener in the
 * order they were added. The flags are fixed, and the flag setters leave them unchanged.
 */
package app.ui;

import com.melnovo.LcString;

import java.util.ArrayList;
import java.util.Iterator;

public final class ValueRowModel implements DataModel {

	/**
	 * Duplicates are allowed; removeListener drops only the first matching entry.
	 */
	private ArrayList<DataModel.ChangeListener> listeners = new ArrayList<DataModel.ChangeListener>();
	public int id;
	public int kind;

	LcString titleStrings;
	LcString valueStrings;
	int precision;
	double step;
	double minValue;
	double maxValue;

	public double currentValue;

	public ValueRowModel(int kind, int id, LcString titleStrings, LcString valueStrings, int precision, double step, double minValue, double maxValue, double currentValue) {
		this.id = id;
		this.kind = kind;
		this.titleStrings = titleStrings;
		this.valueStrings = valueStrings;
		this.precision = precision;
		this.step = step;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.currentValue = currentValue;
	}

	public final void notifyListeners() {
		Iterator<DataModel.ChangeListener> it = this.listeners.iterator();
		while (it.hasNext()) {
			// A listener must not add or remove listeners from inside this call, since the
			// ArrayList iterator fails on concurrent modification.
			it.next().onDataChanged();
		}
	}

	@Override
	public final int getId() {
		return this.id;
	}

	@Override
	public final int getFlags() {
		// Constant; addFlags and removeFlags do not change it.
		return 8;
	}

	@Override
	public final String getItemName(int row) {
		return "";
	}

	@Override
	public final int getItemFlags(int row) {
		return 0;
	}

	@Override
	public final void addFlags(int flagMask) {
	}

	@Override
	public final int getItemCount() {
		// The three columns match getText rows 0 to 2.
		return 3;
	}

	@Override
	public final String getText(int row) {
		// Rows outside 0 to 2 yield an empty string.
		String result = "";
		switch (row) {
		case 0:
			// The text follows the active language through LcString.currentLanguage.
			result = this.titleStrings.mLang[LcString.currentLanguage];
			break;
		case 1: {
			StringBuffer buffer = new StringBuffer();
			UiUtils.appendDouble(buffer, this.currentValue, this.precision);
			result = buffer.toString();
			break;
		}
		case 2:
			result = this.valueStrings.mLang[LcString.currentLanguage];
			break;
		}
		return result;
	}

	@Override
	public final int getAlignment(int row) {
		// Only the value row is right-aligned.
		return (row == 1) ? 1 : 0;
	}

	@Override
	public final void removeFlags(int flagMask) {
	}

	@Override
	public final int getValueColumn() {
		// Column 1 holds the number, the same row getAlignment right-aligns.
		return 1;
	}

	@Override
	public final String getItemSummary(int row) {
		String result = "";
		switch (row) {
		case 0:
			result = this.titleStrings.mLang[LcString.currentLanguage];
			break;
		case 1: {
			// Longest of the formatted current, min and max values
			StringBuffer buffer = new StringBuffer();
			UiUtils.appendDouble(buffer, this.currentValue, this.precision);
			String currentStr = buffer.toString();
			buffer.setLength(0);

			UiUtils.appendDouble(buffer, this.minValue, this.precision);
			String minValueStr = buffer.toString();
			buffer.setLength(0);

			UiUtils.appendDouble(buffer, this.maxValue, this.precision);
			String maxValueStr = buffer.toString();

			// Strict > keeps the earlier string on ties: for "5.0", "-10.0" and "100.0", the
			// lengths are 3, 5 and 5, so "-10.0" wins and the result is " -10.0".
			String maxStr = currentStr;
			if (minValueStr.length() > maxStr.length()) {
				maxStr = minValueStr;
			}
			if (maxValueStr.length() > maxStr.length()) {
				maxStr = maxValueStr;
			}
			result = " " + maxStr;
			break;
		}
		case 2:
			result = this.valueStrings.mLang[LcString.currentLanguage];
			break;
		}
		return result;
	}

	@Override
	public final void addListener(DataModel.ChangeListener listener) {
		// The listener is only added; a later notifyListeners call is what invokes it.
		this.listeners.add(listener);
	}

	@Override
	public final void removeListener(DataModel.ChangeListener listener) {
		this.listeners.remove(listener);
	}
}
