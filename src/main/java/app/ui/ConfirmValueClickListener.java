/*
 * Confirm-button handler for a value-entry dialog: it reads the entered value, and only if that
 * read succeeds does it report the result holder to the activity and close the dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import com.melnovo.NameValueBox;

public final class ConfirmValueClickListener implements View.OnClickListener {

    private final AlertDialog alertDialog;
    private final NameValueBox.FieldSpec entry;
    private final BaseActivity target;
    private final Dialog dismissDialog;

    public ConfirmValueClickListener(AlertDialog dialog, NameValueBox.FieldSpec entry, BaseActivity target, Dialog dismissDialog) {
        this.alertDialog = dialog;
        this.entry = entry;
        this.target = target;
        this.dismissDialog = dismissDialog;
    }

    @Override
    public final void onClick(View v) {
        // On a failed read the dialog stays open and only a toast is shown, so the entry can be
        // corrected.
        if (NameValueBox.readValueFromView(alertDialog, entry)) {
            target.onButtonClick(dismissDialog, entry.resultHolder, 0, 0);
            dismissDialog.dismiss();
        } else
            Toast.makeText(alertDialog.getContext(), "Invalid value", Toast.LENGTH_SHORT).show();
    }
}
