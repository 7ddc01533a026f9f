package app.ui;

import android.content.DialogInterface;

/**
 * The Yes button of the chooser's delete confirmation: deletes the checked files.
 */
final class DeleteListener implements DialogInterface.OnClickListener {

	private FileChooserActivity owner;

	DeleteListener(FileChooserActivity owner) {
		this.owner = owner;
	}

	public final void onClick(DialogInterface dialog, int which) {
		FileChooserActivity.deleteCheckedFiles(owner);
	}
}
