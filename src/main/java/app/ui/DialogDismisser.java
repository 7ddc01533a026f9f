/*
 * Wraps a progress dialog in a Runnable whose run calls the dialog's refresh method, so the
 * refresh can be handed off as a task.
 */
package app.ui;

import com.melnovo.MyProgressDialog;

public final class DialogDismisser implements Runnable {

	private MyProgressDialog dialog;

	public DialogDismisser(MyProgressDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		this.dialog.refresh();
	}
}
