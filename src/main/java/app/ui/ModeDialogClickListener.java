package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

/**
 * Turns the checked rows of the mode dialog into settings.kind when the positive button is
 * pressed.
 */
final class ModeDialogClickListener implements DialogInterface.OnClickListener {

    private ChoiceCallback owner;
    private final boolean withoutUsb;
    private final int requestCode;

    ModeDialogClickListener(ChoiceCallback callback, boolean withoutUsb, int req) {
        owner = callback;
        this.withoutUsb = withoutUsb;
        requestCode = req;
    }


    /**
     * Any other button leaves settings untouched, but the owner is still called, with valid set to
     * false.
     */
    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dlg, int which) {
        ChoiceCallback.Selection selection = new ChoiceCallback.Selection();
        selection.valid = which == DialogInterface.BUTTON_POSITIVE;
        if(selection.valid) {
            ListView listView = ((AlertDialog) dlg).getListView();
            // The list without USB (Bluetooth, Wi-Fi) gives 1 by default and 2 if row 1 is checked.
            if(withoutUsb) {
                owner.settings.kind = 1;
                if (listView.isItemChecked(1)) {
                    owner.settings.kind = 2;
                }
            } else {
                // The full list gives 0 by default. Row 1 wins over row 2, giving 1 or 2.
                owner.settings.kind = 0;
                if(listView.isItemChecked(1)) {
                    owner.settings.kind = 1;
                } else if(listView.isItemChecked(2)) {
                    owner.settings.kind = 2;
                }
            }
        }
        owner.onStepComplete(requestCode, selection);
    }
}
