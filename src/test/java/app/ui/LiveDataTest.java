/*
 * Tests the live data screen and its views. The main test plays the engine on its own thread: it
 * asks a ScanServiceAction for the service, posts a ServiceReporter to the current activity, then
 * takes the request code and reports the service selected, while the main thread waits for the
 * started intent carrying serviceInfoPointer, builds LiveDataActivity from it and steps through
 * graph mode, an actuator, a recording and back. The other tests build LiveGraphView and
 * LiveDataGridView directly, laying them out with DtcListActivityTest.layout or by hand.
 */
package app.ui;

import static com.melnovo.StartProgram.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.RectF;
import android.os.Environment;
import android.view.View;

import com.melnovo.MelnovoApplication;
import com.melnovo.MenuActivity;
import com.melnovo.R;
import com.melnovo.ServiceInfo;
import com.melnovo.StartProgram;
import com.melnovo.livedata.LiveDataModel;
import com.melnovo.report.Report;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The live data screen behind the hidden factory, driven as nativeCb_service drives it. */
@RunWith(RobolectricTestRunner.class)
public class LiveDataTest {
    @Test
    public void aLaidOutGraphWithAClearScaleSpreadsItsGridUnderTheScale() {
        LiveDataModel.reset();
        LiveGraphView graph = new LiveGraphView(Robolectric.buildActivity(Activity.class).setup().get());
        graph.setLiveDataItem(new ParameterFormatter(LiveDataModel.HANDLE, 1));
        graph.setGraphMode(true);
        graph.layout(0, 0, 400, 200);
        // Draws once with the normal scale and again after making it transparent; only then must
        // the grid start at the left edge.
        LiveGraphTest.draw(graph);
        graph.setGraphScaleTransparent(true);
        LiveGraphTest.draw(graph);
        assertEquals(0, ((RectF) ReflectionHelpers.getField(graph, "gridRect")).left, 0);
    }

    @Test
    public void valuesRefreshModesSwitchAnActuatorIsDrivenAndTheResultReturns() throws Exception {
        LiveDataModel.reset();
        MenuActivity menu = StartProgram.start();
        MelnovoApplication app = (MelnovoApplication) menu.getApplication();
        ScanServiceAction waiter = new ScanServiceAction();
        ServiceInfo si = new ServiceInfo(LiveDataModel.HANDLE);
        // Starts at -100 so the final check shows the engine thread really stored the request
        // code.
        int[] result = { -100 };
        Thread engine = new Thread(() -> {
            waiter.getServiceCode(si);
            app.execOnCurrentActivityUIThread(new ServiceReporter(app, waiter, si));
            result[0] = waiter.getRequestCode();
            waiter.onServiceSelected(si);
        });
        engine.start();
        Intent[] started = { null };
        // Drops started activities until one carries serviceInfoPointer, the live data screen's
        // intent.
        idleUntil(() -> {
            ShadowActivity.IntentForResult i = shadowOf(menu).getNextStartedActivityForResult();
            if (i != null && i.intent.hasExtra("serviceInfoPointer"))
                started[0] = i.intent;
            return started[0] != null;
        });
        Intent intent = started[0];
        ActivityController<LiveDataActivity> screen = Robolectric.buildActivity(LiveDataActivity.class, intent).setup();
        LiveDataActivity live = screen.get();

        ParameterFormatter rpm = live.session.liveItems[0];
        // Two reads are needed before the first two values can be compared.
        idleUntil(() -> rpm.count >= 2);
        assertEquals("Engine speed", rpm.name);
        assertNotEquals(rpm.values[0], rpm.values[1], 0);

        live.onViewClicked(R.id.livedata_mode);
        assertTrue(live.grid.graphMode);
        // Resetting the grid in graph mode must hide the toolbar container.
        live.grid.listener.onReset();
        assertEquals(View.GONE, live.toolbar.container.getVisibility());

        live.onViewClicked(R.id.livedata_actuators);
        // Waits for the model to have been asked once for its actuator bar before an actuator is
        // chosen.
        idleUntil(() -> LiveDataModel.barCalls == 1);
        live.actuatorBar.setActuatorIndex(0);
        // Child 3 of the bar must drive actuator 7's target to 625.
        live.actuatorBar.onClick(live.actuatorBar.getChildAt(3));
        idleUntil(() -> LiveDataModel.target[7] == 625);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Closes any open report file and resets the path so the recording starts a fresh file.
        Report.closeFile();
        Report.setReportPath(null);
        live.onViewClicked(R.id.livedata_record);
        assertEquals(View.VISIBLE, live.recordTimer.getVisibility());
        int reads = LiveDataModel.reads;
        // The recording runs for at least three more reads before it is stopped.
        idleUntil(() -> LiveDataModel.reads > reads + 2);
        live.onViewClicked(R.id.livedata_record);
        ArrayList<Report.FileInfo> records = new ArrayList<>();
        Report.listRecords(records);
        // The first record's index must have 0 in its low byte, and the record takes the screen's
        // title.
        assertEquals(0, records.get(0).recordIndex & 0xFF);
        assertEquals(live.getTitle(), records.get(0).title);

        live.onBackPressed();
        idleUntil(live::isFinishing);
        ServiceDriver.close(screen, menu, intent);
        // Waits up to five seconds for the engine thread, which must have stored request code 0
        // and left the model closed.
        engine.join(5000);
        assertEquals(0, result[0]);
        assertFalse(LiveDataModel.open);
    }

    /** A grid scrolled down keeps each shown cell on its own item, and style changes reach the cells. */
    @Test
    public void shownCellsKeepTheirItemsAndTakeStyleChanges() {
        LiveDataGridView grid = new LiveDataGridView(Robolectric.buildActivity(Activity.class).setup().get());
        ParameterFormatter[] items = new ParameterFormatter[40];
        for (int i = 0; i < items.length; i++)
            items[i] = new ParameterFormatter(LiveDataModel.HANDLE, 1);
        grid.setLiveDataItems(items);
        DtcListActivityTest.layout(grid);
        // Scrolls down to item 30 and lays out again, so the first shown cell is not item 0.
        grid.setSelection(30);
        DtcListActivityTest.layout(grid);
        int first = grid.getFirstVisiblePosition();
        assertTrue(first > 0);
        grid.setNumGraphRows(3);
        // All items are separate objects, so assertSame proves the first shown cell still holds
        // its own item after the graph row count changes.
        assertSame(items[first], ReflectionHelpers.getField(grid.getChildAt(0), "liveData"));

        grid.setBarWindowBkColor(Color.RED);
        assertEquals(Color.RED, ((ColorDrawable) grid.getBackground()).getColor());
        grid.setBarNameTextColor(Color.BLUE);
        // The bar name colour must reach the paint of a cell already shown.
        assertEquals(Color.BLUE, ((Paint) ReflectionHelpers.getField(grid.getChildAt(0), "barNamePaint")).getColor());
    }
}
