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

        // busy is cleared on success, or on a warning when waitFlag is set. handleResult runs only
        // when waitFlag is set.
        if (KeyUtils.isSuccess(resultCode) || (waitFlag && KeyUtils.isWarning(resultCode))) {
            task.owner.busy = false;
            if (waitFlag)
                task.owner.handleResult(resultCode);
        }

        // This runs for every result, including errors.
        ActivityHelper.access$600(task.owner);
    }
}
