/*
 * Background job that waits for the worker, commits changes through the service, resumes the
 * paused worker, and posts the result code to the UI thread through PostResultRunnable.
 */
package app.ui;

final class TaskRunnable implements Runnable {
    final ActivityHelper owner;
    private final boolean finishAfterSave;

    TaskRunnable(ActivityHelper owner, boolean finishAfterSave) {
        this.owner = owner;
        this.finishAfterSave = finishAfterSave;
    }

    @Override
    public final void run() {
        owner.worker.waitUntilReady();
        int resultCode = owner.serviceInfo.callCommitChanges();
        TimedWorker worker = owner.worker;
        // clear the pause and wake the worker thread
        synchronized (worker.pauseLock) {
            worker.suspended = false;
            worker.pauseLock.notify();
        }
        // On success with the activity staying open, it waits for the worker to go idle; warnings
        // pass without a message, and all other codes get a message box.
        if (KeyUtils.isSuccess(resultCode)) {
            if (!finishAfterSave)
                try {
                    owner.worker.waitUntilIdle();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
        }
        else if (!KeyUtils.isWarning(resultCode))
            owner.getScanApp().nativeCb_messageBoxForStatus(resultCode);

        owner.runOnUiThread(new PostResultRunnable(this, resultCode, finishAfterSave));
    }
}
