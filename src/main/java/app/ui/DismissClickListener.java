/*
 * Click listener that calls FileNameDialog.acceptOrCancel on its dialog with false for any clicked
 * view.
 */
package app.ui;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
    private FileNameDialog dialog;

	DismissClickListener(FileNameDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		FileNameDialog.acceptOrCancel(this.dialog, false);
	}
}
