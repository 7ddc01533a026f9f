/*
 * Tests editing notes through the report list. setUp mounts storage and clears path and name, so
 * each test starts without a report. edit builds ReportEditorActivity from the list's next started
 * intent and may type text into it. Save, Cancel and the back dialog's two answers each decide
 * whether the record is rewritten, and the edited text is checked with Report.readRecord. An
 * editor opened on a record that cannot be read shows an error first and finishes only after the
 * error is dismissed.
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.melnovo.R;
import com.melnovo.report.Report;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReportNoteTest {

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Report.setReportPath(null);
		Report.setReportName(null);
	}

	private static ReportEditorActivity edit(ReportListActivity list, String text) {
		// The list may start the editor either for a result or plainly, so the for-result intent
		// is used when there is one.
		ShadowActivity.IntentForResult next = shadowOf(list).getNextStartedActivityForResult();
		ReportEditorActivity editor = Robolectric.buildActivity(ReportEditorActivity.class,
				next != null ? next.intent : shadowOf(list).getNextStartedActivity()).setup().get();
		// With null, the text the editor loaded is kept, which lets a test read it.
		if (text != null) ((EditText) editor.findViewById(R.id.report_name)).setText(text);
		return editor;
	}

	@Test
	public void newNoteMakesTheReportAndIsEditedThroughTheList() {
		ReportListActivity list = Robolectric.buildActivity(ReportListActivity.class).setup().get();
		list.findViewById(R.id.item_create).performClick();
		ReportEditorActivity editor = edit(list, "oil change");
		editor.findViewById(R.id.report_save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// No name was set, so the new report is expected to get a path ending in "_report".
		assertTrue(Report.getReportPath().endsWith("_report"));

		// Delivering RESULT_OK makes the list reload and show the new note.
		shadowOf(list).receiveResult(shadowOf(list).peekNextStartedActivity(), Activity.RESULT_OK, null);
		ListView listView = ReflectionHelpers.getField(list, "listView");
		assertEquals(1, listView.getAdapter().getCount());
		Report.FileInfo note = (Report.FileInfo) listView.getAdapter().getItem(0);
		assertEquals(255, note.recordIndex & 0xFF);

		// Tapping the row opens the editor on the existing note. Saving must finish the screen and
		// rewrite that same record.
		shadowOf(listView).performItemClick(0);
		editor = edit(list, null);
		EditText text = editor.findViewById(R.id.report_name);
		assertEquals("oil change", text.getText().toString());
		text.setText("oil and filter");
		editor.findViewById(R.id.report_save).performClick();
		assertTrue(editor.isFinishing());
		assertEquals("oil and filter", Report.readRecord(note.recordIndex));
	}

	@Test
	public void cancelAndDiscardLeaveTheNoteAsItWasOkOnLeavingSaves() {
		Report.createRecord("Note", "kept");
		ReportListActivity list = Robolectric.buildActivity(ReportListActivity.class).setup().get();
		ListView listView = ReflectionHelpers.getField(list, "listView");
		int record = ((Report.FileInfo) listView.getAdapter().getItem(0)).recordIndex;

		shadowOf(listView).performItemClick(0);
		ReportEditorActivity editor = edit(list, "changed");
		// Cancel finishes with RESULT_CANCELED, and the typed text is not saved.
		editor.findViewById(R.id.report_cancel).performClick();
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());

		shadowOf(listView).performItemClick(0);
		editor = edit(list, "changed");
		// Back with unsaved text asks first; the negative answer discards the text, so the record
		// still reads "kept". The idle lets the click handler run.
		editor.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(editor.isFinishing());
		assertEquals("kept", Report.readRecord(record));

		shadowOf(listView).performItemClick(0);
		editor = edit(list, "saved");
		// The positive answer saves on leaving, so the record now reads "saved".
		editor.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(editor.isFinishing());
		assertEquals("saved", Report.readRecord(record));
	}

	@Test
	public void aNoteThatCannotBeReadShowsTheErrorBeforeClosing() {
		Report.createRecord("Note", "x");
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ReportEditorActivity.class)
				.putExtra("EXTRA_CREATE_NEW", false).putExtra("EXTRA_RECORD_FILENAME", 12345);
		ReportEditorActivity editor = Robolectric.buildActivity(ReportEditorActivity.class, open).setup().get();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		// The error must show while the editor is still open; only dismissing it closes the
		// screen.
		assertTrue(error.isShowing() && !editor.isFinishing());
		error.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(editor.isFinishing());
	}
}
