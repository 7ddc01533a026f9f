/*
 * Checks the round trip of a table through a report. The table screen's rows are exported into a
 * new report file. That file is then opened from the report list in a second table screen, and its
 * rows must match the first: same count, same header flags and the same first-language text in
 * each cell.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ListView;

import com.melnovo.R;
import com.melnovo.StartProgram;
import com.melnovo.report.Report;
import com.melnovo.tabledata.TableServiceModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** A table exported into the report shows again from the report list. */
@RunWith(RobolectricTestRunner.class)
public class TableDataActivityTest {
    @Test
    public void savedTableOpensFromTheReportList() {
        // The report is written to external storage, so the state is set to mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With no report path set, the export starts a new report file.
        Report.setReportPath(null);
        TableServiceModel.reset();
        TableServiceModel.interval = -1;
        ActivityHelper ah = ActivityHelperTest.open();
        ah.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_export));
        // Leaving the table and closing the service driver ends the session. The wait ends when
        // the driver has stored a result code other than NONE, so the export is finished before
        // the list is read.
        ah.onBackPressed();
        ServiceDriver.close(ActivityHelperTest.controller, ActivityHelperTest.menu, ActivityHelperTest.intent);
        StartProgram.idleUntil(() -> ActivityHelperTest.code[0] != ServiceDriver.NONE);

        ReportListActivity list = Robolectric.buildActivity(ReportListActivity.class).setup().get();
        // The first entry of the report list opens the exported table in a TableDataActivity built
        // from the intent the list started.
        shadowOf((ListView) ReflectionHelpers.getField(list, "listView")).performItemClick(0);
        TableDataActivity saved = Robolectric.buildActivity(TableDataActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertTrue(saved.getTitle().toString().startsWith("Table data ("));
        TableView view = ReflectionHelpers.getField(saved, "tableView");
        assertEquals(7, view.items.size());
        for (int r = 0; r < 7; r++) {
            assertEquals(ah.tableView.items.get(r).isHeader, view.items.get(r).isHeader);
            // A header row holds one cell and a data row two, so only those cells are compared.
            for (int c = 0; c < (view.items.get(r).isHeader ? 1 : 2); c++)
                assertEquals(ah.tableView.items.get(r).string[c].mLang[0], view.items.get(r).string[c].mLang[0]);
        }
    }
}
