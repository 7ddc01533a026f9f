package app.ui;

/**
 * Shows the service's info for the trouble code at index once the worker is ready, resumes the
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
        host.getScanApp().nativeCb_beginWaitCursor();
        host.worker.waitUntilReady();

        host.serviceInfo.showDtcInfo(index, 0, host.serviceInfo.getDtcItemUserParam(index));

        TimedWorker worker = host.worker;
        // The flag is cleared and notify is called under pauseLock so the paused worker thread
        // wakes and sees the change.
        synchronized (worker.pauseLock) {
            worker.suspended = false;
            worker.pauseLock.notify();
        }

        host.getScanApp().nativeCb_endWaitCursor();
        // Button state is changed only on the UI thread.
        host.runOnUiThread(new ButtonEnabler(this));
    }
}
