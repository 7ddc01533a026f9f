package app.ui;

import com.melnovo.ServiceInfo;
import com.melnovo.livedata.LiveRecorder;
import com.melnovo.report.Report;

import java.util.ArrayList;

/**
 * Worker with two jobs. measureCurrent carries out one queued selection, write or actuator
 * request. measureTotal runs a read cycle and appends new samples to each live item.
 */
public final class LiveDataSession extends TimedWorker
{
    /**
     * Guarded by the lock on this. Callers of obtainOp must hold that lock.
     */
    ArrayList<PendingOp> pendingOps;
    int requestedIndex;
    LiveRecorder recorder;
    
    @Override
    public final int measureCurrent() {
        // Only one operation runs per call. It returns 0 when the queue is empty, otherwise the
        // write status.
        PendingOp op = null;
        synchronized (this) {
            if (!this.pendingOps.isEmpty()) {
                op = this.pendingOps.remove(0);
            }
        }
        if (op == null) {
            return 0;
        }
        // Items captured when the operation was queued, so a later change to selectedItems does
        // not shift the indexes.
        final ParameterFormatter[] items = op.items;
        int writeStatus = 0;
        switch (op.type) {
            case PendingOp.OP_SELECT_ITEM: {
                if (this.currentIndex != op.index) {
                    // -1 means nothing is selected. The old item gives up its selection and
                    // control before the new one is selected.
                    if (this.currentIndex != -1) {
                        final ParameterFormatter pi = items[this.currentIndex];
                        pi.info.setItemReadSelected(pi.channel, false);
                        pi.info.setItemWriteSelected(pi.channel, false);
                        pi.info.handleReturnControl(pi.channel);
                    }
                    this.service.resetAllItemsWriteSelection();
                    if (op.index != -1) {
                        final ParameterFormatter pi = items[op.index];
                        if ((pi.flags & 0x2) != 0x0) {
                            pi.info.setItemReadSelected(pi.channel, true);
                        }
                        pi.info.setItemWriteSelected(pi.channel, true);
                    }
                    this.currentIndex = op.index;
                    break;
                }
                break;
            }
            case PendingOp.OP_SET_VALUE: {
                // A value is written only while some item is selected.
                if (this.currentIndex != -1) {
                    final ParameterFormatter pi = items[this.currentIndex];
                    pi.info.setItemValueFloat(pi.channel, op.value);
                    writeStatus = this.service.write();
                    break;
                }
                break;
            }
            case PendingOp.OP_ACTUATOR: {
                writeStatus = this.service.actuatorBarActivateCallBack();
                break;
            }
        }
        return writeStatus;
    }
    
    // Reuses the last queued operation if it has the same type
    final PendingOp obtainOp(final int type) {
        PendingOp op = null;
        if (!this.pendingOps.isEmpty()) {
            op = this.pendingOps.get(this.pendingOps.size() - 1);
            if (op.type == type) {
                return op;
            }
        }
        op = new PendingOp();
        this.pendingOps.add(op);
        synchronized (this) {
            ++this.pending;
        }
        return op;
    }
    
    volatile boolean stopRequested2;
    ServiceInfo service;
    private int currentIndex;
    ParameterFormatter[] selectedItems;
    ParameterFormatter[] liveItems;
    PresetStore logWriter;
    
    @Override
    public final int measureTotal() {
        ParameterFormatter[] liveItems2;
        ParameterFormatter[] selectedItems2;
        synchronized (this) {
            // Both arrays are read under the same lock, so the pair is consistent for this cycle.
            liveItems2 = this.liveItems;
            selectedItems2 = this.selectedItems;
        }
        // Set from outside, hence volatile. The next cycle rebuilds read selection: every live
        // item plus the currently selected item.
        if (this.stopRequested2) {
            this.service.resetAllItemsReadSelection();
            if (liveItems2 != null) {
                for (int i = 0; i < liveItems2.length; ++i) {
                    final ParameterFormatter pi;
                    (pi = liveItems2[i]).info.setItemReadSelected(pi.channel, true);
                }
            }
            if (selectedItems2 != null && this.currentIndex != -1) {
                final ParameterFormatter pi2 = selectedItems2[this.currentIndex];
                pi2.info.setItemReadSelected(pi2.channel, true);
            }
            this.stopRequested2 = false;
        }
        int status = this.service.read();
        if (KeyUtils.isValid(status) && liveItems2 != null) {
            int recordStatus;
            // A failed recorder seek is reported through notifyState, and sampling still goes on.
            if (this.recorder.isRecording() && !ReportUtils.isValidId(recordStatus = this.recorder.writeBlockPoints(this.service.getServiceInfoHandle()))) {
                super.notifyState(5, recordStatus);
            }
            for (int i = 0; i < liveItems2.length; ++i) {
                final ParameterFormatter pi3 = liveItems2[i];
                // Only items whose read succeeded get a sample.
                if (KeyUtils.isValid(pi3.info.getItemReadStatus(pi3.channel))) {
                    final int time = pi3.info.getItemReadTime(pi3.channel);
                    final double value = pi3.info.getItemValueFloat(pi3.channel);
                    // Ring buffer of the last 2048 samples
                    synchronized (pi3) {
                        if (pi3.times == null) {
                            pi3.times = new int[2048];
                            pi3.values = new double[2048];
                            pi3.head = 0;
                        }
                        pi3.times[pi3.head] = time;
                        pi3.values[pi3.head] = value;
                        ++pi3.head;
                        if (pi3.head == 2048) {
                            pi3.head = 0;
                        }
                        if (pi3.count < 2048) {
                            ++pi3.count;
                        }
                    }
                }
            }
            return status;
        }
        return status;
    }
    
    LiveDataSession(final ServiceInfo service, final String test) {
        this.pendingOps = new ArrayList<PendingOp>();
        this.service = service;
        // -1 in both indexes means nothing is selected.
        this.currentIndex = -1;
        this.requestedIndex = -1;
        this.logWriter = new PresetStore(service.getServiceInfoHandle(), test);
        this.recorder = new LiveRecorder();
    }
    
    public final void selectItem(final int requestedIndex) {
        // Repeating the same index queues nothing.
        if (requestedIndex == this.requestedIndex) {
            return;
        }
        synchronized (this) {
            this.requestedIndex = requestedIndex;
            final PendingOp obtainOp = this.obtainOp(2);
            obtainOp.type = 2;
            obtainOp.index = this.requestedIndex;
            obtainOp.items = this.selectedItems;
        }
    }
    
    /**
     * Stops the recorder under its lock, then destroys it and zeroes the handle, so a second call
     * skips the recorder. The report file is closed on every call.
     */
    public final void releaseRecorder() {
        synchronized (this.recorder) {
            if (this.recorder.nativeHandle != 0L) {
                this.recorder.channels = null;
                if (this.recorder.nativeHandle == 0L) {
                    throw new IllegalStateException();
                }
                LiveRecorder.StopAnything(this.recorder.nativeHandle, false);
            }
        }
        if (this.recorder.nativeHandle != 0L) {
            LiveRecorder.destroyObject(this.recorder.nativeHandle);
            this.recorder.nativeHandle = 0L;
        }
        Report.closeFile();
    }
    
    @Override
    public final void notifyState(final int totalMs, final int currentMs) {
        super.notifyState(totalMs, currentMs);
    }
    
    @Override
    public final void requestStop() {
        // The recorder is released and service I/O cancelled before the base worker stops.
        this.releaseRecorder();
        this.service.cancelReadWrite();
        super.requestStop();
    }
    
    static final class PendingOp
    {
        static final int OP_ACTUATOR = 3;
        static final int OP_SELECT_ITEM = 2;
        static final int OP_SET_VALUE = 1;
        int type;
        int index;
        /**
         * Used only by OP_SET_VALUE.
         */
        double value;
        ParameterFormatter[] items;
        
        private PendingOp() {
        }
    }
}
