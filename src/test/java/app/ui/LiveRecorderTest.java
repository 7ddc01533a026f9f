package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnovo.livedata.LiveDataModel;
import com.melnovo.livedata.LiveRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LiveRecorder's playback window: which blocks fillBuffer reads and when seek reloads them. */
@RunWith(RobolectricTestRunner.class)
public class LiveRecorderTest {
    static int record(int blocks) {
        LiveDataModel.reset();
        LiveDataModel.setReadSelected(1, true);
        LiveDataModel.read();
        LiveRecorder r = new LiveRecorder();
        r.open(1);
        int record = r.startRecording(LiveDataModel.HANDLE, "Test");
        for (int i = 0; i < blocks; i++) {
            r.writeBlockPoints(LiveDataModel.HANDLE);
            LiveDataModel.read();
        }
        LiveRecorder.StopAnything(r.nativeHandle, false);
        return record;
    }

    @Test
    public void theWindowReadsOneBlockPastItsEndAndSeekReloadsOutsideIt() {
        LiveRecorder p = new LiveRecorder();
        p.open(1);
        assertEquals(0, p.startPlayback(record(5)));
        assertEquals(400, p.getTotalTime());
        p.setWindowSize(150);
        assertEquals(3, p.channels[0].valueCount);
        assertEquals(200, p.blockTime);
        p.seek(40);
        assertEquals(0, p.channels[0].indexCache[0]);
        p.seek(100);
        assertEquals(100, p.channels[0].indexCache[0]);
        assertEquals(3, p.channels[0].valueCount);
    }

    @Test
    public void aRecordingWithoutBlocksFailsToPlay() {
        LiveRecorder p = new LiveRecorder();
        p.open(1);
        assertTrue(p.startPlayback(record(0)) < 0);
    }
}
