/*
 * Handles the keyboard Done action for one of two owners, each set by its own constructor: the
 * report editor finishes editing, otherwise the preset dialog saves its name.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class EditorActionListener implements TextView.OnEditorActionListener
{
   EditorActionListener (PresetNameActivity dialog)
   {
      dialog_ = dialog;
   }

   EditorActionListener (ReportEditorActivity editor)
   {
      editor_ = editor;
   }

   /**
    * Only IME_ACTION_DONE is consumed by returning true; every other action returns false, leaving
    * it to the default handling of the text view.
    */
   public final boolean onEditorAction (TextView view, int actionId, KeyEvent event)
   {
      boolean retval = false;

      if (actionId == EditorInfo.IME_ACTION_DONE)
      {
         if (editor_ != null) editor_.finishEditing (true);
         else PresetNameActivity.savePresetName (dialog_);
         retval = true;
      }

      return retval;
   }

   private PresetNameActivity dialog_;
   private ReportEditorActivity editor_;
}
