/*
 * Forwards a view click to PresetNameActivity.savePresetName with the activity instance captured
 * at construction.
 */
package app.ui;

import android.view.View;

final class ButtonClickListener2 implements View.OnClickListener
{
   ButtonClickListener2 (PresetNameActivity dialog)
   {
      dialog_ = dialog;
   }

   public final void onClick (View view)
   {
      PresetNameActivity.savePresetName (dialog_);
   }

   private PresetNameActivity dialog_;
}
