package app.ui;

/**
 * Waits for the worker, resumes it, shows errors that are not warnings, and always posts the
 * result to the UI thread.
 */
final class TaskRunnable implements Runnable {
    final ActivityHelper owner;
    private final boolean waitFlag;

    TaskRunnable(ActivityHelper owner, boolean waitFlag) {
        this.owner = owner;
        this.waitFlag = waitFlag;
    }

    @Override
    public final void run() {
        owner.timedWorker.waitUntilReady();
        int resultCode = owner.nativeHandle.getLastStatus();
        TimedWorker worker = owner.timedWorker;
        // clear the pause and wake the worker thread
        synchronized (worker.lock) {
            worker.paused = false;
            worker.lock.notify();
        }
        if (KeyUtils.isSuccess(resultCode)) {
            if (!waitFlag)
                try {
                    // An interrupt is only logged, and the result is still posted.
                    owner.timedWorker.waitUntilIdle();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
        }
        else if (!KeyUtils.isWarning(resultCode))
            owner.getNativeBridge().nativeCb_messageBoxForStatus(resultCode);

        owner.runOnUiThread(new PostResultRunnable(this, resultCode, waitFlag));
    }
}
