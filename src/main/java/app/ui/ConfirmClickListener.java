/*
 * Forwards a dialog button press to FileChooserActivity.confirmOverwrite for the owning activity,
 * whichever button was pressed.
 */
package app.ui;

import android.content.DialogInterface;

final class ConfirmClickListener implements android.content.DialogInterface.OnClickListener
{
	private FileChooserActivity owner;

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		FileChooserActivity.confirmOverwrite(owner);
	}

	ConfirmClickListener(FileChooserActivity context)
	{
		owner = context;
	}
}
