package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Calls ReportEditorActivity.markChanged after every edit. The before and during change
 * callbacks do nothing.
 */
final class TextChangedWatcher implements TextWatcher {
	private ReportEditorActivity owner;
	
	TextChangedWatcher(ReportEditorActivity parent) {
		owner = parent;
	}	
	
	@Override
	public final void afterTextChanged(Editable s) {
		owner.markChanged();
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
