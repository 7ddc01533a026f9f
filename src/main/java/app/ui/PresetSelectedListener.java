/*
 * Passes the spinner position straight to PresetActivity.selectPreset, so positions must match the
 * preset order in the spinner's adapter; clearing the selection does nothing.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

/**
 * The preset spinner of PresetActivity: a chosen preset becomes the current one.
 */
final class PresetSelectedListener implements AdapterView.OnItemSelectedListener {
	private PresetActivity host;

	PresetSelectedListener(PresetActivity host) {
		this.host = host;
	}

	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		PresetActivity.selectPreset(host, position);
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
	}
}
