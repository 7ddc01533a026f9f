/*
 * Tests deleting from the report list. deleteConfirmed presses Delete, answers Yes and idles the
 * main looper, then returns the question's text so a test can tell which kind of delete was asked.
 * With a row ticked, only that record goes. With nothing ticked, the whole file goes and no report
 * remains. When the file has vanished beforehand, an error dialog is shown.
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.melnovo.R;
import com.melnovo.report.Report;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ReportDeleteTest {

	/** Delete, then Yes: the question that was asked. */
	private static String deleteConfirmed(ReportListActivity list) {
		list.findViewById(R.id.item_delete).performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The deletion runs from a posted task, so without idling the asserts would see the list
		// before anything was removed.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(question).getMessage().toString();
	}

	@Test
	public void deletesCheckedRecordsThenTheWholeFile() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Report.setReportPath(null);
		Report.createRecord("Note", "one");
		Report.createRecord("Note", "two");
		// The report file's path is kept so the test can check later that the file itself is gone.
		File file = new File(Report.getReportDirectory(), Report.getReportPath() + ".sm2");
		ReportListActivity list = Robolectric.buildActivity(ReportListActivity.class).setup().get();
		ListView listView = ReflectionHelpers.getField(list, "listView");

		((CheckableFileRow) listView.getAdapter().getView(0, null, listView)).setChecked(true);
		// Only the first record is ticked, so "two" must be the one left.
		deleteConfirmed(list);
		assertEquals(1, listView.getAdapter().getCount());
		assertTrue(((Report.FileInfo) listView.getAdapter().getItem(0)).description.contains("two"));

		// With no row ticked, Delete asks about the whole file, and Yes removes the file and the
		// open report.
		assertEquals(list.getString(R.string.message_report_confirm_delete_file), deleteConfirmed(list));
		assertFalse(file.exists());
		assertFalse(Report.hasReport());
	}

	@Test
	public void aFailedDeleteShowsTheError() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Report.setReportPath(null);
		Report.createRecord("Note", "one");
		ReportListActivity list = Robolectric.buildActivity(ReportListActivity.class).setup().get();
		ListView listView = ReflectionHelpers.getField(list, "listView");
		((CheckableFileRow) listView.getAdapter().getView(0, null, listView)).setChecked(true);
		// The file is removed behind the list's back, so the confirmed delete fails and must show
		// the error dialog.
		new File(Report.getReportDirectory(), Report.getReportPath() + ".sm2").delete();
		deleteConfirmed(list);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		assertEquals(list.getString(R.string.caption_error), shadowOf(error).getTitle().toString());
	}
}
