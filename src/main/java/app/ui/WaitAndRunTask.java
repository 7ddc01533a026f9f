package app.ui;

final class WaitAndRunTask implements Runnable {
    final ActivityHelper activity;
    private final int buttonIndex;
    private final boolean autoRefresh;

    WaitAndRunTask(ActivityHelper activityHelper, int buttonIndex, boolean autoRefresh) {
        this.activity = activityHelper;
        this.buttonIndex = buttonIndex;
        this.autoRefresh = autoRefresh;
    }

    @Override 
    public final void run() {
        // Blocks until the worker is ready, before the action and the resume.
        this.activity.worker.waitUntilReady();
        int key = this.activity.serviceInfo.callActionProc(this.buttonIndex);
        TimedWorker timedWorker = this.activity.worker;
        Object pauseLock = timedWorker.pauseLock;
        // The flag is cleared and notify is sent under the same lock, so a thread waiting on
        // pauseLock cannot miss the wake-up.
        synchronized(pauseLock) {
            timedWorker.suspended = false;
            pauseLock.notify();
        }
        // Waits for idle only for a valid key when autoRefresh is set. An interrupt is just
        // logged, and the reset is still posted.
        if (KeyUtils.isKeyValid(key) && this.autoRefresh) {
            try {
                this.activity.worker.waitUntilIdle();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        this.activity.runOnUiThread(new ResetRunnable(this));
    }
}
