/*
 * Dialog button handler that calls the editor's finishEditing with apply set to true, the same
 * path the save button takes.
 */
package app.ui;

import android.content.DialogInterface;

final class PositiveClickListener implements DialogInterface.OnClickListener {

    private ReportEditorActivity activity;

    PositiveClickListener(ReportEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.finishEditing(true);
    }
}
