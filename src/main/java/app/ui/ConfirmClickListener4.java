package app.ui;

import android.content.DialogInterface;

/**
 * Forwards the dialog button click to the file browser
 */

final class ConfirmClickListener4 implements DialogInterface.OnClickListener {

    private FileBrowserActivity owner;

    ConfirmClickListener4(FileBrowserActivity owner) {
        this.owner = owner;
    }

    /**
     * Every click takes the same path, whichever button was pressed.
     */
    public final void onClick(DialogInterface dialog, int which) {
        owner.deleteCheckedFiles(false);
    }
}
