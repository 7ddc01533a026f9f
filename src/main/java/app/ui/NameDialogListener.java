package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Receives {@link android.content.DialogInterface DialogInterface} events and makes choices available
 * to its application. This implementation gets the text entered in the dialog and passes it to
 * {@link app.ui.FileChooserActivity FileChooserActivity}.
 * 
 */
final class NameDialogListener implements DialogInterface.OnClickListener {
	private FileChooserActivity	owner;
	/** User input text. */
	private final EditText		input;


	/**
	 * Creates the choice listener.
	 * 
	 * @param owner
	 *        a file selection activity.
	 */
	NameDialogListener(FileChooserActivity owner, EditText input) {
		this.owner = owner;
		this.input = input;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The text is read at click time, not when the listener is built. The same action runs
		// whichever button was pressed.
		FileChooserActivity.createFolder(this.owner, this.input.getText().toString());
	}
}
