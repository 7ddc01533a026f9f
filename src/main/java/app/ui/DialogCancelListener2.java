/*
 * Reports a cancelled dialog to the ChoiceCallback as a failed step: it sends a new Selection
 * marked not valid to onStepComplete with the request code fixed at construction.
 */
package app.ui;

import android.content.DialogInterface;

final class DialogCancelListener2 implements DialogInterface.OnCancelListener {

    private ChoiceCallback owner;
    private final int requestCode;

    DialogCancelListener2(ChoiceCallback choiceCallback, int req) {
        owner = choiceCallback;
        requestCode = req;
    }


    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dlg) {
        ChoiceCallback.Selection selection = new ChoiceCallback.Selection();
        selection.valid = false;
        owner.onStepComplete(requestCode, selection);
    }
}
