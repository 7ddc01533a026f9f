/*
 * Activity for creating or renaming a report record through an EditText. onCreate reads the intent
 * to choose between a new record and an existing one, and loads the existing name. finishEditing
 * writes the record and then either finishes with a result or shows an error dialog and stays
 * open. Dialog 983041 shows the status text for statusCode, and dialog 983042 asks for
 * confirmation when back is pressed with unsaved edits.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.melnovo.R;
import com.melnovo.report.Report;

public class ReportEditorActivity extends BaseReportActivity {
    EditText nameInput;
    /**
     * hasChanges is set by markChanged and cleared at the end of onCreate; readFailed makes
     * closing the error dialog end the activity.
     */
    boolean hasChanges, createNew, readFailed;
    /**
     * Last result from Report, also the source of the error dialog's text.
     */
    int statusCode;
    int recordId;

    void markChanged() {
        hasChanges = true;
    }

    void finishEditing(boolean apply) {
        if (apply) {
            String name = nameInput.getText().toString();
            // With no new record and no edits the code stays 0, and ReportUtils.isValidId alone
            // decides whether that counts as success.
            statusCode = 0;
            if (createNew)
                statusCode = Report.createRecord(getResources().getString(R.string.report_placeholder), name);
            else if (hasChanges)
                statusCode = Report.updateRecord(recordId, name);
            if (ReportUtils.isValidId(statusCode))
                setResult(RESULT_OK);
            else {
                if (!ReportUtils.isValidId(statusCode))
                    showDialog(983041);
                // Returning skips finish, so the editor stays open after the error.
                return;
            }
        } else
            setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 983042) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.report_confirm_discard);
            builder.setPositiveButton(R.string.label_ok, new PositiveClickListener(this));
            builder.setNegativeButton(R.string.label_cancel, new DismissClickListener2(this));
            return builder.create();
        } else if (id == 983041) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error);
            // onPrepareDialog fills in the message on each show, because a managed dialog is
            // created once and then reused.
            builder.setMessage("");
            // After a failed read there is nothing to edit, so closing the error ends the editor.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface d) { if (readFailed) finish(); }
            });
            return builder.create();
        } else
            return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == 983041) {
            ((AlertDialog) dialog).setMessage(ReportUtils.getStringForId(this, statusCode));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_editor);

        findViewById(R.id.report_save).setOnClickListener(new SaveClickListener(this));
        findViewById(R.id.report_cancel).setOnClickListener(new DialogClickListener(this));

        nameInput = (EditText) this.findViewById(R.id.report_name);
        nameInput.setOnEditorActionListener(new EditorActionListener(this));
        nameInput.addTextChangedListener(new TextChangedWatcher(this));

        Intent data = getIntent();
        // A missing extra means create new, and the record id defaults to 0.
        createNew = data.getBooleanExtra("EXTRA_CREATE_NEW", true);
        recordId = data.getIntExtra("EXTRA_RECORD_FILENAME", 0);
        if (!createNew) {
            String name = Report.readRecord(recordId);
            if (name == null) {
                // -1 marks a failed read. The error is shown and the activity finishes when it closes.
                statusCode = -1;
                readFailed = true;
                if (!ReportUtils.isValidId(statusCode))
                    showDialog(983041);
            } else {
                nameInput.setText(name);
                nameInput.selectAll();
            }
        }
        // Cleared after loading, since setText above can fire the text watcher added earlier.
        hasChanges = false;
    }

    @Override
    public void onBackPressed() {
        // Unsaved edits ask for confirmation before leaving.
        if (hasChanges)
            showDialog(983042);
        else
            super.onBackPressed();
    }
}
