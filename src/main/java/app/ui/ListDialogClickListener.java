/*
 * Dialog click handler, built around a ChoiceCallback owner, that casts the dialog it receives to
 * AlertDialog and fetches that dialog's list view.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class ListDialogClickListener implements android.content.DialogInterface.OnClickListener {
    private ChoiceCallback owner;

    ListDialogClickListener(ChoiceCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AlertDialog alertDialog = (AlertDialog) dialog;
        alertDialog.getListView();
    }
}
