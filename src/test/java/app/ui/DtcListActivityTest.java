/*
 * Two tests of the fault-code list. The first exports the codes from the ProgressCallback screen
 * that ProgressCallbackTest opens, closes the service, reopens the saved report from
 * ReportListActivity and compares every item and format entry with the source list. The second
 * drives a DtcListView directly: rows already laid out must take a new text size, and a list set
 * to null must save as an empty list and still take an item count. layout measures and places a
 * view at an exact 480 by 800 and is shared with LiveDataTest.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melnovo.LcString;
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

import java.util.ArrayList;

/** Fault codes saved into the report show again from the report list. */
@RunWith(RobolectricTestRunner.class)
public class DtcListActivityTest {
    @Test
    public void savedCodesOpenFromTheReportList() {
        // The export needs mounted external storage to write the report.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Report.setReportPath(null);
        ActivityController<ProgressCallback> c = ProgressCallbackTest.open();
        ProgressCallback pc = c.get();
        // The export menu item writes the current fault codes into the report before the screen is
        // left.
        pc.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_export));
        pc.onBackPressed();
        ServiceDriver.close(c, ProgressCallbackTest.menu, ProgressCallbackTest.intent);
        // Waits until the service has reported a result code, so the report is complete before the
        // list reads it.
        StartProgram.idleUntil(() -> ProgressCallbackTest.code[0] != ServiceDriver.NONE);

        ReportListActivity list = Robolectric.buildActivity(ReportListActivity.class).setup().get();
        // Row 0 is expected to be the report just written; the click starts the activity that
        // shows it.
        shadowOf((ListView) ReflectionHelpers.getField(list, "listView")).performItemClick(0);
        // Builds DtcListActivity from the very intent the report list started.
        DtcListActivity saved = Robolectric.buildActivity(DtcListActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertTrue(saved.getTitle().toString().startsWith("Fault codes ("));
        DtcListView view = ReflectionHelpers.getField(saved, "listView");
        assertEquals(2, view.dtcItems.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(pc.dtcListView.dtcItems.get(i).title, view.dtcItems.get(i).title);
            // Only the first language string of each text is compared.
            assertEquals(pc.dtcListView.dtcItems.get(i).text.mLang[0], view.dtcItems.get(i).text.mLang[0]);
            assertEquals(pc.dtcListView.dtcItems.get(i).flags, view.dtcItems.get(i).flags);
        }
        for (int i = 0; i < 3; i++) {
            assertEquals(pc.dtcListView.dtcFormats[i].label.mLang[0], view.dtcFormats[i].label.mLang[0]);
            assertEquals(pc.dtcListView.dtcFormats[i].color, view.dtcFormats[i].color);
            assertEquals(pc.dtcListView.dtcFormats[i].mask, view.dtcFormats[i].mask);
        }
    }

    /** Rows made before a style change take it when the list redraws; a list set to null saves and takes a count. */
    @Test
    public void shownRowsTakeANewTextSizeAndANullListSaves() {
        DtcListView view = new DtcListView(Robolectric.buildActivity(Activity.class).setup().get());
        ArrayList<ParcelableItem> items = new ArrayList<>();
        for (String code : new String[] { "P0171", "P0700" }) {
            ParcelableItem item = new ParcelableItem();
            item.title = code;
            item.text = new LcString("Fault");
            items.add(item);
        }
        view.setDtcArrayList(items);
        // Lays out once before the style change so rows already exist, then again after it; the
        // assertion checks an existing row took the new size.
        layout(view);
        view.setTextSize(40f);
        layout(view);
        assertEquals(40f, ((TextView) view.getChildAt(0)).getTextSize(), 0);

        view.setDtcArrayList(null);
        // The parcel is rewound to position 0 after writing, since reading starts where writing
        // stopped.
        Parcel parcel = Parcel.obtain();
        view.onSaveInstanceState().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ArrayList<?> restored = ReflectionHelpers.getField(DtcListView.SavedState.CREATOR.createFromParcel(parcel), "dtcItems");
        // A null list is saved as an empty list, not as null.
        assertEquals(0, restored.size());
        // After the list was set to null, setting a count of 1 still leaves a list holding one
        // item.
        view.setDtcItemCount(1);
        assertEquals(1, view.dtcItems.size());
    }

    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }
}
