/*
 * Keeps an alert dialog's neutral button enabled only while the text is exactly eight characters
 * that Integer.parseInt accepts; only afterTextChanged does any work.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

final class EightDigitWatcher implements TextWatcher {

    private ChoiceCallback owner;
    private final AlertDialog dialog;

    EightDigitWatcher(ChoiceCallback choiceCallback, AlertDialog alertDialog) {
        owner = choiceCallback;
        dialog = alertDialog;
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable s) {
        boolean enabled;
        Button btn = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // getButton gives null when the dialog has no neutral button, and then nothing is changed.
        if(btn != null) {
            enabled = s.length() == 8;
            if(enabled) {
                try {
                    // Eight digits always fit in an int, so a failure here means a non-digit
                    // character; a leading sign still parses, so "-1234567" passes.
                    Integer.parseInt(s.toString());
                } catch (NumberFormatException e) {
                    enabled = false;
                }
            }
            btn.setEnabled(enabled);
        }
    }
}
