package app.ui;

import android.content.DialogInterface;

/**
 * Passes a dialog button click to the activity with the type of the clicked button.
 */
final class ButtonClickListener implements DialogInterface.OnClickListener
{
	private final DialogFactory.ButtonSpec buttonSpec0;
	private final DialogFactory.ButtonSpec buttonSpec1;
	private final DialogFactory.ButtonSpec buttonSpec2;
	private final DialogFactory.DialogRequest dialogSpec;
	private final BaseActivity dialogHandler;
   
   ButtonClickListener(DialogFactory.ButtonSpec       buttonSpec0,
                       DialogFactory.ButtonSpec       buttonSpec1,
                       DialogFactory.ButtonSpec       buttonSpec2,
                       BaseActivity                   dialogHandler,
                       DialogFactory.DialogRequest    dialogSpec)
   {
      this.buttonSpec0 = buttonSpec0;
      this.buttonSpec1 = buttonSpec1;
      this.buttonSpec2 = buttonSpec2;
      this.dialogHandler = dialogHandler;
      this.dialogSpec = dialogSpec;
   }
	
   @Override
	public final void onClick(DialogInterface dialog, int which)
	{
		int buttonType = -1;
		
      // Positive maps to the first spec, neutral to the second and negative to the third. Any
      // other which value returns without calling the activity, so -1 is never passed on.
      if (which == DialogInterface.BUTTON_POSITIVE)
			buttonType = buttonSpec0.buttonType;
      else if (which == DialogInterface.BUTTON_NEUTRAL)
			buttonType = buttonSpec1.buttonType;
      else if (which == DialogInterface.BUTTON_NEGATIVE)
			buttonType = buttonSpec2.buttonType;
		else
			return;
		
		// The request's extraData and extraFlags go back with the button type so one handler can
		// tell dialogs apart.
		dialogHandler.onButtonClick(dialog, dialogSpec.extraData, buttonType, dialogSpec.extraFlags);
	}
}
