/*
 * Cancel listener that turns a dialog cancel into a finished step. It reports its request code to
 * the ChoiceCallback with a new Selection marked valid.
 */
package app.ui;

import android.content.DialogInterface;

final class RequestCancelListener implements DialogInterface.OnCancelListener {
    private ChoiceCallback host;
    private final int requestCode;

	RequestCancelListener(ChoiceCallback host, int requestCode) {
		this.host = host;
		this.requestCode = requestCode;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		ChoiceCallback.Selection selection = new ChoiceCallback.Selection();
		selection.valid = true;
		host.onStepComplete(this.requestCode, selection);
	}
}
