/*
 * Reports any dialog button press to a ChoiceCallback as completion of the step fixed at
 * construction, always passing a fresh Selection marked valid; which button was pressed is not
 * examined.
 */
package app.ui;

import android.content.DialogInterface;

final class ConfirmClickListener3 implements DialogInterface.OnClickListener
{
   ConfirmClickListener3 (ChoiceCallback parent, int step)
   {
      this.parent = parent;
      this.step = step;
   }

   public final void onClick (DialogInterface dlg, int which)
   {
      final ChoiceCallback.Selection selection = new ChoiceCallback.Selection ();
      selection.valid = true;
      parent.onStepComplete (step, selection);
   }

   private ChoiceCallback parent;
   private final int step;
}
