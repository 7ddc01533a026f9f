/*
 * Reacts to an item picked in a choice dialog. Position 0 only retitles the dialog; any other
 * position is reported to the callback, with a null second argument, and then closes the dialog.
 */
package app.ui;

import android.app.AlertDialog;

import com.melnovo.R;

final class ChoiceDialogController implements DialogFactory2.ItemSelectedListener
{
    private final AlertDialog dialog;
    private final ChoiceCallback callback;
    private final DialogFactory2.ChoiceAdapter adapter;
    
    ChoiceDialogController(final AlertDialog dialog, final ChoiceCallback callback, final DialogFactory2.ChoiceAdapter adapter) {
        this.dialog = dialog;
        this.callback = callback;
        this.adapter = adapter;
    }
    
    @Override
    public final void onItemSelected(final int position) {
        if (position == 0) {
            this.dialog.setTitle(R.string.adapter_select);
        }
        else {
            if (this.callback != null) {
                // The adapter's link to this controller is cleared before the callback runs. With
                // no callback, the dialog is simply dismissed.
                this.adapter.dialogController = null;
                this.callback.onResult(position, null);
            }
            this.dialog.dismiss();
        }
    }
}
