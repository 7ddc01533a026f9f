package app.ui;

import android.view.View;

/**
 * Clicking only clears the report editor's changes flag.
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
