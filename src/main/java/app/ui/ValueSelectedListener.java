/*
 * On dialog button 0, copies the field spec's numberValue into the row model's current value and
 * notifies the model's listeners; other buttons change nothing. Model and field are fixed at
 * construction, so each instance serves one row.
 */
package app.ui;

import android.content.DialogInterface;

import com.melnovo.NameValueBox;

final class ValueSelectedListener implements AbstractDialogHost.ButtonClickListener
{
   ValueSelectedListener (K5TestActivity parent, ValueRowModel model, NameValueBox.FieldSpec field)
   {
      this.parent = parent;
      this.model = model;
      this.field = field;
   }

   public final void onButtonClick (DialogInterface dialog, Object args, int which, int flags)
   {
      if (which == 0)
      {
         model.currentValue = field.numberValue;
         model.notifyListeners ();
      }
   }

   private K5TestActivity parent;
   private final ValueRowModel model;
   private final NameValueBox.FieldSpec field;
}
