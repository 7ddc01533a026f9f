package app.ui;

import android.content.DialogInterface;

final class ConfirmListener2 implements AbstractDialogHost.ButtonClickListener
{
   ConfirmListener2 (SettingsDialog dialog)
   {
      this.dialog = dialog;
   }

   /**
    * Only button 6 saves. Values are stored before the refresh so the rows show what was saved.
    */
   public final void onButtonClick (DialogInterface dlg, Object args, int which, int numShown)
   {
      if (which == 6)
      {
         SettingsDialog.saveValues (dialog);
         dialog.rowModel.refresh ();
      }
   }

   private SettingsDialog dialog;
}
