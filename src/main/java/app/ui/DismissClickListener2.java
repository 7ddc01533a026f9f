package app.ui;

import android.content.DialogInterface;

/**
 * Dialog-button form of the same action: leaves the editor without saving, and which is ignored.
 */
final class DismissClickListener2 implements DialogInterface.OnClickListener {
    private ReportEditorActivity activity;

    DismissClickListener2(ReportEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.finishEditing(false);
    }
}
