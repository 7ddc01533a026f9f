package app.ui;

import android.content.DialogInterface;

final class ConfirmListener2 implements AbstractDialogHost.ButtonClickListener
{
   ConfirmListener2 (K5TestActivity dialog)
   {
      this.dialog = dialog;
   }

   /**
    * Only button 6 (Yes) starts the run, after bringing the action button into view.
    */
   public final void onButtonClick (DialogInterface dlg, Object args, int which, int flags)
   {
      if (which == 6)
      {
         K5TestActivity.scrollToActionButton (dialog);
         dialog.testInterface.startRun ();
      }
   }

   private K5TestActivity dialog;
}
