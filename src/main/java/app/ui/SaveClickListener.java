/*
 * Save button handler that calls finishEditing(true), which writes the record and finishes unless
 * an error dialog appears.
 */
package app.ui;

import android.view.View;

final class SaveClickListener implements View.OnClickListener {

    private ReportEditorActivity activity;

    SaveClickListener(ReportEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.finishEditing(true);
    }
}
