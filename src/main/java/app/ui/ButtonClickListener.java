/*
 * Forwards a click on one of a dialog's three standard buttons to the activity's onButtonClick. It
 * swaps Android's button constant for the type stored in the matching ButtonSpec and adds the
 * request's extra data and flags. The specs, request and handler are fixed at construction.
 */
package app.ui;

import android.content.DialogInterface;

/**
 * Passes a dialog button click to the activity with the type of the clicked button.
 */
final class ButtonClickListener implements DialogInterface.OnClickListener
{
	private final DialogFactory.ButtonSpec positiveButton;
	private final DialogFactory.ButtonSpec neutralButton;
	private final DialogFactory.ButtonSpec negativeButton;
	private final DialogFactory.DialogRequest dialogSpec;
	private final BaseActivity dialogHandler;
   
   ButtonClickListener(DialogFactory.ButtonSpec       positiveButton,
                       DialogFactory.ButtonSpec       neutralButton,
                       DialogFactory.ButtonSpec       negativeButton,
                       BaseActivity                   dialogHandler,
                       DialogFactory.DialogRequest    dialogSpec)
   {
      this.positiveButton = positiveButton;
      this.neutralButton = neutralButton;
      this.negativeButton = negativeButton;
      this.dialogHandler = dialogHandler;
      this.dialogSpec = dialogSpec;
   }
	
   @Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// The -1 start value never reaches the handler, because any other value of which, such as
		// a list item index, returns without a call.
		int buttonType = -1;
		
      if (which == DialogInterface.BUTTON_POSITIVE)
			buttonType = positiveButton.buttonType;
      else if (which == DialogInterface.BUTTON_NEUTRAL)
			buttonType = neutralButton.buttonType;
      else if (which == DialogInterface.BUTTON_NEGATIVE)
			buttonType = negativeButton.buttonType;
		else
			return;
		
		dialogHandler.onButtonClick(dialog, dialogSpec.extraData, buttonType, dialogSpec.extraFlags);
	}
}
