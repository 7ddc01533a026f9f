/*
 * Runs a LiveDataSession against LiveDataModel with no screen: measureTotal reads the live items,
 * while measureCurrent serves the queued select and write requests one per call.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.melnovo.ServiceInfo;
import com.melnovo.livedata.LiveDataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LiveDataSession's read cycle and its queued select / write requests. */
@RunWith(RobolectricTestRunner.class)
public class LiveDataSessionTest {
    @Test
    public void readsLiveItemsAndWritesTheSelectedActuator() {
        // Resets the model so its counters and targets start clean for this test.
        LiveDataModel.reset();
        LiveDataSession s = new LiveDataSession(new ServiceInfo(LiveDataModel.HANDLE), "All");
        ParameterFormatter rpm = new ParameterFormatter(LiveDataModel.HANDLE, 1);
        s.liveItems = new ParameterFormatter[] { rpm };
        s.actuatorItems = new ParameterFormatter[] { new ParameterFormatter(LiveDataModel.HANDLE, 7) };
        // Makes the first measureTotal build the read selection from liveItems.
        s.rebuildReadSelection = true;
        assertEquals(0, s.measureTotal());
        assertEquals(0, s.measureTotal());
        assertEquals(2, rpm.count);
        assertNotEquals(rpm.values[0], rpm.values[1], 0);
        // Two reads give the rpm item two differing values, the second stamped at time 200.
        assertEquals(200, rpm.times[1]);

        s.selectItem(0);
        // The write op is filled while holding the session's monitor.
        synchronized (s) {
            LiveDataSession.PendingOp op = s.obtainOp(LiveDataSession.PendingOp.OP_SET_VALUE);
            op.type = LiveDataSession.PendingOp.OP_SET_VALUE;
            op.value = 650;
            op.items = s.actuatorItems;
        }
        // The selection and the write are both queued, so two requests are pending.
        assertEquals(2, s.getPending());
        s.measureCurrent();
        // One call per queued request; after both, actuator 7's target is 650.
        s.measureCurrent();
        assertEquals(650, LiveDataModel.target[7], 0);
        s.selectItem(-1);
        s.measureCurrent();
        // Clearing the selection with -1 makes the model record a return of control for actuator
        // 7.
        assertEquals(7, LiveDataModel.returnControl);
    }
}
