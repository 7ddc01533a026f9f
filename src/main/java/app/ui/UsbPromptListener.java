/*
 * Turns a dialog button press into a Selection for the owner's onStepComplete, keyed by the step
 * id given at creation.
 */
package app.ui;

import android.content.DialogInterface;

/* The positive button accepts, any other button rejects. */
final class UsbPromptListener implements DialogInterface.OnClickListener {
    private final ChoiceCallback owner;
    private final int id;

    UsbPromptListener(ChoiceCallback owner, int id) {
        this.owner = owner;
        this.id = id;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ChoiceCallback.Selection selection = new ChoiceCallback.Selection();
        // Negative, neutral or any other which value gives valid false.
        selection.valid = which == DialogInterface.BUTTON_POSITIVE;
        owner.onStepComplete(id, selection);
    }
}
