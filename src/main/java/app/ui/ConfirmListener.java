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
	/**
	 * True when the dialog was raised from Back. It decides whether a non-positive answer touches
	 * activity state.
	 */
	private final boolean fromBack;

	// ####################################################
	// Constructors
	// ####################################################
	ConfirmListener(ActivityHelper activity, boolean _frombBack)
	{
		mActivity = activity;
		fromBack = _frombBack;
	}

	// ####################################################
	// OnClickListener implementation
	// ####################################################
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// Only the positive button confirms. Other buttons act only for a Back dialog: they clear
		// the pending confirmation and apply state 0.
		if (which == DialogInterface.BUTTON_POSITIVE)
			ActivityHelper.confirm(mActivity, fromBack);
		else
		{
		    if (fromBack)
			{
                mActivity.mConfirmPending = false;
                mActivity.applyState(0);
			}
		}
	}
}
