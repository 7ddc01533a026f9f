/*
 * Forwards each click on the attached view to the activity's finishEditing with false, the same
 * call that DismissClickListener2 makes from a dialog button.
 */
package app.ui;

import android.view.View;

/**
 * The editor's Cancel button: leaves without saving.
 */
final class DialogClickListener implements View.OnClickListener {
    private ReportEditorActivity activity;

    DialogClickListener(ReportEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.finishEditing(false);
    }
}
