/*
 * Cancels an editor screen: a view click or a dialog button sets RESULT_CANCELED and finishes the
 * activity given to the constructor.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

final class CancelClickListener implements android.view.View.OnClickListener, DialogInterface.OnClickListener
{
	private BaseReportActivity activity;

	@Override
	public final void onClick(View v)
	{
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}

	CancelClickListener(PresetNameActivity context)
	{
		activity = context;
	}

	/** Cancel of PresetActivity's empty-preset dialog: leaves the editor as cancelled. */
	CancelClickListener(PresetActivity context)
	{
		activity = context;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// Ignores the pressed button, so every dialog button cancels the same way as a view click.
		onClick((View) null);
	}
}
