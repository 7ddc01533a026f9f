/*
 * Dialog click listener whose onClick does nothing, for buttons needing no action.
 */
package app.ui;

import android.content.DialogInterface;

public final class NoOpClickListener2 implements DialogInterface.OnClickListener
{
   public final void onClick (DialogInterface dlg, int which)
   {
      // Do NOT do anything.
   }
}
