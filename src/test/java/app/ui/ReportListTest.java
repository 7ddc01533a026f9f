/*
 * Tests the report list across two report files. Two files are made in turn, and the list opens on
 * the second. The file browser is started for a result, deletes the second file and returns the
 * first file's path. Delivering that result reopens the list on the first file. Pressing Change
 * then detaches the report, and the empty view text tells which state the list is in.
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnovo.R;
import com.melnovo.report.Report;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ReportListTest {

	@Test
	public void listsRecordsOpensAnotherFileDeletesFilesAndDetaches() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The path is cleared before each name, so each createRecord makes its own file; the
		// second is left open.
		Report.setReportPath(null);
		Report.setReportName("first");
		Report.createRecord("Note", "in first");
		String first = new File(Report.getReportDirectory(), Report.getReportPath() + ".sm2").getPath();
		Report.setReportPath(null);
		Report.setReportName("second");
		Report.createRecord("Note", "in second");
		String second = new File(Report.getReportDirectory(), Report.getReportPath() + ".sm2").getPath();

		ReportListActivity list = Robolectric.buildActivity(ReportListActivity.class).setup().get();
		ListView listView = ReflectionHelpers.getField(list, "listView");
		// The list's title is the open report's path.
		assertEquals(Report.getReportPath(), list.getTitle());
		assertEquals(1, listView.getAdapter().getCount());
		assertTrue(((Report.FileInfo) listView.getAdapter().getItem(0)).description.contains("in second"));

		// Open: the browser lists both report files; the second is checked and deleted, the first tapped.
		list.findViewById(R.id.item_open).performClick();
		ShadowActivity.IntentForResult open = shadowOf(list).getNextStartedActivityForResult();
		// 100 is the request code the list uses for the browser.
		assertEquals(100, open.requestCode);
		FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, open.intent).setup().get();
		GridView grid = ReflectionHelpers.getField(browser, "gridView");
		assertEquals(2, grid.getAdapter().getCount());
		assertFalse(browser.findViewById(0x7f0e0007).isShown()); // no Delete while nothing is ticked
		((CheckableFileRow) grid.getAdapter().getView(1, null, grid)).setChecked(true);
		// The same view, now shown because a row is ticked, starts the delete; Yes and an idle run
		// it.
		browser.findViewById(0x7f0e0007).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(second).exists());
		// The open report was the file just deleted, so after a refresh the list shows the closed
		// message.
		list.refreshReportItems();
		assertEquals(list.getString(R.string.message_report_has_been_closed), ((TextView) listView.getEmptyView()).getText().toString());
		assertEquals(1, grid.getAdapter().getCount());
		// Tapping the one file left ends the browser with RESULT_OK and its full path under
		// EXTRA_SELECTED_FILE_PATH.
		shadowOf(grid).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		Intent picked = shadowOf(browser).getResultIntent();
		assertEquals(first, picked.getStringExtra("EXTRA_SELECTED_FILE_PATH"));

		shadowOf(list).receiveResult(open.intent, Activity.RESULT_OK, picked);
		// After the result, the title is the first file's name without .sm2, and its record is
		// listed.
		assertEquals(new File(first).getName().replace(".sm2", ""), list.getTitle());
		assertTrue(((Report.FileInfo) listView.getAdapter().getItem(0)).description.contains("in first"));

		// Detach.
		list.findViewById(R.id.item_change).performClick();
		// Detaching leaves no report, an empty list and the "not created" message.
		assertFalse(Report.hasReport());
		assertEquals(0, listView.getAdapter().getCount());
		assertEquals(list.getString(R.string.message_report_file_not_created), ((TextView) listView.getEmptyView()).getText().toString());
	}
}
