/*
 * Turns a button press on a confirmation dialog into an action on the ActivityHelper given at
 * construction. The fromBack flag is fixed for each listener, tells whether the dialog was raised
 * by Back, and is passed unchanged to commitChanges on confirm.
 */
package app.ui;

import android.content.DialogInterface;

// **********************************************************
// **********************************************************
// **********************************************************
//
// ConfirmListener
//
// **********************************************************
// **********************************************************
// **********************************************************
final class
        ConfirmListener
        implements DialogInterface.OnClickListener
{
	private ActivityHelper mActivity;
	private final boolean fromBack;

	// ####################################################
	// Constructors
	// ####################################################
	ConfirmListener(ActivityHelper activity, boolean fromBack)
	{
		mActivity = activity;
		this.fromBack = fromBack;
	}

	// ####################################################
	// OnClickListener implementation
	// ####################################################
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// Only the positive button confirms. Other buttons act only for a Back dialog: they drop
		// the changes and finish with result 0.
		if (which == DialogInterface.BUTTON_POSITIVE)
			mActivity.commitChanges(fromBack);
		else
		{
		    if (fromBack)
			{
                // saveEnabled is cleared before finishWithResult runs, so it is already false when
                // the activity finishes.
                mActivity.saveEnabled = false;
                mActivity.finishWithResult(0);
			}
		}
	}
}
