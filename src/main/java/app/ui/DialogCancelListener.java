/*
 * On dialog cancel, if fromBack is true, clears the owner's saveEnabled flag and finishes it with
 * result 0; otherwise cancelling does nothing.
 */
package app.ui;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
	
	private ActivityHelper owner;
	private final boolean fromBack;
	
	DialogCancelListener(ActivityHelper parent, boolean fromBack) {
		owner = parent;
		this.fromBack = fromBack;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		if (fromBack) {
			owner.saveEnabled = false;
			owner.finishWithResult(0);
		}
	}
}
