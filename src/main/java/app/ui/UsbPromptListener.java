package app.ui;

import android.content.DialogInterface;

/**
 * Buttons of the confirmation dialog: only the positive button makes the selection valid.
 */
final class UsbPromptListener implements DialogInterface.OnClickListener {
    private ChoiceCallback owner;
    private final int requestCode;

    UsbPromptListener(ChoiceCallback owner, int requestCode) {
        this.owner = owner;
        this.requestCode = requestCode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ChoiceCallback.Selection selection = new ChoiceCallback.Selection();
        selection.valid = which == DialogInterface.BUTTON_POSITIVE;
        owner.onStepComplete(requestCode, selection);
    }
}
