package app.ui;

/**
 * Loads the trouble code item at index once the worker is ready, stores the result, resumes the
 * paused worker, then re-enables buttons on the UI thread.
 */
final class LoadRunnable implements Runnable {
    final ProgressCallback host;
    private final int index;

    LoadRunnable(ProgressCallback host, int index) {
        this.host = host;
        this.index = index;
    }

    @Override
    public final void run() {
        host.getCursorController().nativeCb_beginWaitCursor();
        host.worker.waitUntilReady();

        DtcListView dtcListView = host.dtcListView;
        int idx = this.index;
        DtcReadWorker worker = host.pending;

        DtcItem item = dtcListView.dtcItems.get(idx);
        worker.load(item);
        
        DtcData result = host.dtcStore;
        result.store(worker.code, worker.text, worker.flags);

        TimedWorker tw = host.worker;
        // The flag is cleared and notify is called under pauseLock so the paused worker thread
        // wakes and sees the change.
        synchronized (tw.pauseLock) {
            tw.suspended = false;
            tw.pauseLock.notify();
        }

        host.getCursorController().nativeCb_endWaitCursor();
        // Button state is changed only on the UI thread.
        host.runOnUiThread(new ButtonEnabler(this));
    }
}
