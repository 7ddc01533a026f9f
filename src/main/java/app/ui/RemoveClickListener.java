/*
 * The button only opens PresetActivity's dialog 0; the removal itself is done by that dialog's
 * handler.
 */
package app.ui;

import android.view.View;

/**
 * Remove button of PresetActivity: asks first (dialog 0, whose Yes removes the current preset).
 */
final class RemoveClickListener implements View.OnClickListener {
	private PresetActivity host;

	RemoveClickListener(PresetActivity host) {
		this.host = host;
	}

	@Override
	public final void onClick(View v) {
		host.showDialog(0);
	}
}
