/*
 * Ends a numeric-entry dialog step: only the neutral button accepts, and the text must also parse
 * as an int, or else the Selection is marked invalid. Every click, accepted or not, reaches
 * onStepComplete with the stored request code.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Parses the dialog text into selection.pinCode when the neutral button is pressed.
 */
final class NumericInputListener implements DialogInterface.OnClickListener {

    private ChoiceCallback owner;
    private final EditText editText;
    private final int requestCode;

    NumericInputListener(ChoiceCallback choiceCallback, EditText editText, int req) {
        owner = choiceCallback;
        this.editText = editText;
        requestCode = req;
    }


    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dlg, int which) {
        ChoiceCallback.Selection selection = new ChoiceCallback.Selection();
        selection.valid = which == DialogInterface.BUTTON_NEUTRAL;
        if(selection.valid) {
            String s = editText.getText().toString();
            try {
                // Empty text, letters or a value past int range such as "99999999999" throw here,
                // so pinCode is not written and valid turns false.
                selection.pinCode = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                selection.valid = false;
            }
        }
        owner.onStepComplete(requestCode, selection);
    }
}
