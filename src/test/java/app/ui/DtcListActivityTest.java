package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ListView;

import com.melnovo.R;
import com.melnovo.StartProgram;
import com.melnovo.report.Report;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Job 24: fault codes saved into the report show again from the report list. */
@RunWith(RobolectricTestRunner.class)
public class DtcListActivityTest {
    @Test
    public void savedCodesOpenFromTheReportList() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Report.setReportPath(null);
        ActivityController<ProgressCallback> c = ProgressCallbackTest.open();
        ProgressCallback pc = c.get();
        pc.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_export));
        pc.onBackPressed();
        ServiceDriver.close(c, ProgressCallbackTest.menu, ProgressCallbackTest.intent);
        StartProgram.idleUntil(() -> ProgressCallbackTest.code[0] != ServiceDriver.NONE);

        ReportListActivity list = Robolectric.buildActivity(ReportListActivity.class).setup().get();
        shadowOf((ListView) ReflectionHelpers.getField(list, "listView")).performItemClick(0);
        DtcListActivity saved = Robolectric.buildActivity(DtcListActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertTrue(saved.getTitle().toString().startsWith("Fault codes ("));
        DtcListView view = ReflectionHelpers.getField(saved, "listView");
        assertEquals(2, view.dtcItems.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(pc.dtcListView.dtcItems.get(i).title, view.dtcItems.get(i).title);
            assertEquals(pc.dtcListView.dtcItems.get(i).text.mLang[0], view.dtcItems.get(i).text.mLang[0]);
            assertEquals(pc.dtcListView.dtcItems.get(i).level, view.dtcItems.get(i).level);
        }
        for (int i = 0; i < 3; i++) {
            assertEquals(pc.dtcListView.dtcFormats[i].label.mLang[0], view.dtcFormats[i].label.mLang[0]);
            assertEquals(pc.dtcListView.dtcFormats[i].flags, view.dtcFormats[i].flags);
            assertEquals(pc.dtcListView.dtcFormats[i].position, view.dtcFormats[i].position);
        }
    }
}
