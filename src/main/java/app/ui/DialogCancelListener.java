package app.ui;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
	
	private ActivityHelper owner;
	private final boolean resetOnCancel;
	
	DialogCancelListener(ActivityHelper parent, boolean resetReadyOnCancel) {
		owner = parent;
		resetOnCancel = resetReadyOnCancel;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		if (resetOnCancel) {
			owner.saveEnabled = false;
			owner.finishWithResult(0);
		}
	}
}
