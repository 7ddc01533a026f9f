package app.ui;

final class PostResultRunnable implements Runnable {

    private TaskRunnable task;
    private final int resultCode;
    private final boolean waitFlag;

    PostResultRunnable(TaskRunnable task, int resultCode, boolean waitFlag) {
        this.task = task;
        this.resultCode = resultCode;
        this.waitFlag = waitFlag;
    }

    @Override
    public final void run() {

        // saveEnabled is cleared on success, or on a warning when waitFlag is set. finishWithResult runs only
        // when waitFlag is set.
        if (KeyUtils.isSuccess(resultCode) || (waitFlag && KeyUtils.isWarning(resultCode))) {
            task.owner.saveEnabled = false;
            if (waitFlag)
                task.owner.finishWithResult(resultCode);
        }

        // This runs for every result, including errors.
        task.owner.setControlsDisabled(false);
    }
}
