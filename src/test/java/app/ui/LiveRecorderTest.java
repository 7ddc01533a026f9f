/*
 * Records live data into a fresh report and plays it back through LiveRecorder. record mounts
 * storage, makes a new report, selects items in LiveDataModel and writes one block per read. It
 * then stops and destroys the native recorder and returns the record index. The tests open a
 * second LiveRecorder on the same report to check the playback window, seeking, an empty recording
 * and quantized value text.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.melnovo.livedata.LiveDataModel;
import com.melnovo.livedata.LiveRecorder;
import com.melnovo.report.Report;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** LiveRecorder's playback window: which blocks fillBuffer reads and when seek reloads them. */
@RunWith(RobolectricTestRunner.class)
public class LiveRecorderTest {
    /** Records the items into a new record of the report, one block per read. */
    static int record(int blocks, int... items) {
        // Storage must be mounted, or the report cannot be created on external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Any open file is closed and the path cleared so that createReport starts a new file
        // rather than adding to the last test's one.
        Report.closeFile();
        Report.setReportPath(null);
        Report.createReport();
        LiveDataModel.reset();
        for (int i : items)
            LiveDataModel.setReadSelected(i, true);
        // One read before recording starts, so the first block written already holds values.
        LiveDataModel.read();
        LiveRecorder r = new LiveRecorder();
        r.open(Report.getFsHandle());
        int record = r.startRecording(LiveDataModel.HANDLE, "Test");
        // Each block is written from the current read, then the next read is taken; blocks of 0
        // writes no block at all.
        for (int i = 0; i < blocks; i++) {
            r.writeBlockPoints(LiveDataModel.HANDLE);
            LiveDataModel.read();
        }
        // Recording is stopped and the native object freed, so playback opens the file through a
        // new recorder.
        LiveRecorder.StopAnything(r.nativeHandle, false);
        LiveRecorder.destroyObject(r.nativeHandle);
        return record;
    }

    @Test
    public void theWindowReadsOneBlockPastItsEndAndSeekReloadsOutsideIt() {
        // Five blocks of item 1 are expected to span 400 time units. A 150-unit window holds 3
        // values with a block time of 200. Seeking to 40 keeps the cache starting at 0, and
        // seeking to 100 reloads it from 100 while keeping 3 values.
        int record = record(5, 1);
        LiveRecorder p = new LiveRecorder();
        p.open(Report.getFsHandle());
        assertEquals(0, p.startPlayback(record));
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
        // No blocks written, so startPlayback must return a negative code rather than 0.
        int record = record(0, 1);
        LiveRecorder p = new LiveRecorder();
        p.open(Report.getFsHandle());
        assertTrue(p.startPlayback(record) < 0);
    }

    @Test
    public void aQuantizedItemShowsTheValuesOfItsWiderRange() {
        // One block of item 6; once its range max is 3, the value 3 is expected to print as "3".
        int record = record(1, 6);
        LiveRecorder p = new LiveRecorder();
        p.open(Report.getFsHandle());
        assertEquals(0, p.startPlayback(record));
        LiveItemFormatter fan = p.channels[0];
        fan.setRangeMax(3);
        StringBuffer text = new StringBuffer();
        fan.appendQuantized(text, 3);
        assertEquals("3", text.toString());
    }
}
