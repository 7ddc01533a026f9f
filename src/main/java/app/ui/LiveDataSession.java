/*
 * Runs live data exchange with a ServiceInfo as a TimedWorker. Calls such as selectItem queue
 * PendingOp entries under the object's lock. measureCurrent removes one entry per call and
 * performs it, selecting actuator items or writing values, and returns a write status.
 * measureTotal reads the service, rebuilds the read selection on request, feeds the recorder while
 * it records, and appends each valid reading to its item's 2048-sample ring buffer. requestedIndex
 * records what was last asked for, while currentIndex changes only when measureCurrent applies a
 * selection.
 */
package app.ui;

import com.melnovo.ServiceInfo;
import com.melnovo.livedata.LiveRecorder;
import com.melnovo.report.Report;

import java.util.ArrayList;

public final class LiveDataSession extends TimedWorker
{
    /**
     * Queue of operations waiting for measureCurrent. measureCurrent removes entries under
     * synchronized(this), and selectItem calls obtainOp inside the same lock.
     */
    ArrayList<PendingOp> pendingOps;
    /**
     * The index last asked for by selectItem, -1 for none. It can run ahead of currentIndex until
     * the queued operation is performed.
     */
    int requestedIndex;
    LiveRecorder recorder;
    
    @Override
    public final int measureCurrent() {
        PendingOp op = null;
        synchronized (this) {
            // Only the head operation is taken per call, so three queued operations need three
            // calls.
            if (!this.pendingOps.isEmpty()) {
                op = this.pendingOps.remove(0);
            }
        }
        if (op == null) {
            // An empty queue gives status 0.
            return 0;
        }
        // Items captured when the operation was queued, so a later change to actuatorItems does
        // not shift the indexes.
        final ParameterFormatter[] items = op.items;
        int writeStatus = 0;
        switch (op.type) {
            case PendingOp.OP_SELECT_ITEM: {
                // Selecting the index that is already selected does nothing.
                if (this.currentIndex != op.index) {
                    // The previous item loses its read and write selection and is handed back
                    // through handleReturnControl before any new item is chosen.
                    if (this.currentIndex != -1) {
                        final ParameterFormatter item = items[this.currentIndex];
                        item.info.setItemReadSelected(item.channel, false);
                        item.info.setItemWriteSelected(item.channel, false);
                        item.info.handleReturnControl(item.channel);
                    }
                    this.service.resetAllItemsWriteSelection();
                    if (op.index != -1) {
                        final ParameterFormatter item = items[op.index];
                        // Flag bit 0x2 decides whether the new item is also read-selected; the
                        // item is always write-selected.
                        if ((item.flags & 0x2) != 0x0) {
                            item.info.setItemReadSelected(item.channel, true);
                        }
                        item.info.setItemWriteSelected(item.channel, true);
                    }
                    this.currentIndex = op.index;
                    break;
                }
                break;
            }
            case PendingOp.OP_SET_VALUE: {
                // A value is written only while an item is selected; otherwise the operation is
                // dropped and 0 is returned.
                if (this.currentIndex != -1) {
                    final ParameterFormatter item = items[this.currentIndex];
                    item.info.setItemValueFloat(item.channel, op.value);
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
        // Because the trailing operation is overwritten, two selectItem calls made before
        // measureCurrent runs leave one operation holding the later index.
        if (!this.pendingOps.isEmpty()) {
            op = this.pendingOps.get(this.pendingOps.size() - 1);
            if (op.type == type) {
                return op;
            }
        }
        op = new PendingOp();
        this.pendingOps.add(op);
        // pending rises once for each newly queued operation and not when an operation is reused.
        synchronized (this) {
            ++this.pending;
        }
        return op;
    }
    
    volatile boolean rebuildReadSelection;
    ServiceInfo service;
    /**
     * Index into the actuator array of the item currently selected on the service, -1 when none.
     */
    private int currentIndex;
    ParameterFormatter[] actuatorItems;
    ParameterFormatter[] liveItems;
    PresetStore presetStore;
    
    @Override
    public final int measureTotal() {
        ParameterFormatter[] live;
        ParameterFormatter[] actuators;
        // Both arrays are read under the lock, so this cycle works on one consistent pair.
        synchronized (this) {
            live = this.liveItems;
            actuators = this.actuatorItems;
        }
        // Set from outside, hence volatile. The next cycle rebuilds read selection: every live
        // item plus the currently selected actuator.
        if (this.rebuildReadSelection) {
            this.service.resetAllItemsReadSelection();
            if (live != null) {
                for (int i = 0; i < live.length; ++i) {
                    final ParameterFormatter item;
                    (item = live[i]).info.setItemReadSelected(item.channel, true);
                }
            }
            if (actuators != null && this.currentIndex != -1) {
                final ParameterFormatter item = actuators[this.currentIndex];
                item.info.setItemReadSelected(item.channel, true);
            }
            this.rebuildReadSelection = false;
        }
        int status = this.service.read();
        // Samples are stored only when the read status is valid and live items exist; the status
        // is returned either way.
        if (KeyUtils.isValid(status) && live != null) {
            int recordStatus;
            // While recording, a failed block write is reported through notifyState with the
            // recorder's status, and sampling still goes on.
            if (this.recorder.isRecording() && !ReportUtils.isValidId(recordStatus = this.recorder.writeBlockPoints(this.service.getServiceInfoHandle()))) {
                super.notifyState(5, recordStatus);
            }
            for (int i = 0; i < live.length; ++i) {
                final ParameterFormatter item = live[i];
                if (KeyUtils.isValid(item.info.getItemReadStatus(item.channel))) {
                    final int time = item.info.getItemReadTime(item.channel);
                    final double value = item.info.getItemValueFloat(item.channel);
                    // Ring buffer of the last 2048 samples
                    synchronized (item) {
                        // The item's lock keeps times, values, head and count consistent with each
                        // other. The buffers are created on the item's first valid sample.
                        if (item.times == null) {
                            item.times = new int[2048];
                            item.values = new double[2048];
                            item.head = 0;
                        }
                        // head is the next slot to write, and count stops at 2048. After 2050
                        // samples, head is 2 and the oldest sample sits in slot 2.
                        item.times[item.head] = time;
                        item.values[item.head] = value;
                        ++item.head;
                        if (item.head == 2048) {
                            item.head = 0;
                        }
                        if (item.count < 2048) {
                            ++item.count;
                        }
                    }
                }
            }
            return status;
        }
        return status;
    }
    
    /**
     * -1 means nothing selected and nothing requested. The preset store uses the service's handle.
     */
    LiveDataSession(final ServiceInfo service, final String defaultPresetName) {
        this.pendingOps = new ArrayList<PendingOp>();
        this.service = service;
        this.currentIndex = -1;
        this.requestedIndex = -1;
        this.presetStore = new PresetStore(service.getServiceInfoHandle(), defaultPresetName);
        this.recorder = new LiveRecorder();
    }
    
    /**
     * Repeating the last requested index queues nothing. Otherwise the request is merged into a
     * trailing select operation if one exists, or queued as a new one.
     */
    public final void selectItem(final int requestedIndex) {
        if (requestedIndex == this.requestedIndex) {
            return;
        }
        synchronized (this) {
            this.requestedIndex = requestedIndex;
            final PendingOp op = this.obtainOp(PendingOp.OP_SELECT_ITEM);
            op.type = PendingOp.OP_SELECT_ITEM;
            op.index = this.requestedIndex;
            op.items = this.actuatorItems;
        }
    }
    
    /**
     * While the recorder has a native handle, it is stopped under its own lock. The handle is then
     * destroyed and zeroed, so a second call skips both steps. The report file is closed on every
     * call.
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
    public final void notifyState(final int what, final int param) {
        super.notifyState(what, param);
    }
    
    @Override
    public final void requestStop() {
        // The recorder is released and pending service reads and writes are cancelled before the
        // base class stops.
        this.releaseRecorder();
        this.service.cancelReadWrite();
        super.requestStop();
    }
    
    /**
     * One queued request; type decides which of index, value and items measureCurrent uses.
     * Instances are created only in obtainOp.
     */
    static final class PendingOp
    {
        static final int OP_ACTUATOR = 3;
        static final int OP_SELECT_ITEM = 2;
        static final int OP_SET_VALUE = 1;
        int type;
        /**
         * For a select operation, -1 asks for no selection.
         */
        int index;
        double value;
        ParameterFormatter[] items;
        
        private PendingOp() {
        }
    }
}
