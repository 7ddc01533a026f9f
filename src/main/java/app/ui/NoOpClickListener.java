/*
 * Button listener for PresetActivity's removal dialog whose click does nothing, so the button only
 * closes the dialog.
 */
package app.ui;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
    private PresetActivity host;

    NoOpClickListener(PresetActivity host) {
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
