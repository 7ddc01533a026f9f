package app.ui;

final class PostResultRunnable implements Runnable {

    private TaskRunnable task;
    private final int resultCode;
    private final boolean finishAfterSave;

    PostResultRunnable(TaskRunnable task, int resultCode, boolean finishAfterSave) {
        this.task = task;
        this.resultCode = resultCode;
        this.finishAfterSave = finishAfterSave;
    }

    @Override
    public final void run() {

        // saveEnabled is cleared on success, or on a warning when finishAfterSave is set.
        // finishWithResult runs only when finishAfterSave is set.
        if (KeyUtils.isSuccess(resultCode) || (finishAfterSave && KeyUtils.isWarning(resultCode))) {
            task.owner.saveEnabled = false;
            if (finishAfterSave)
                task.owner.finishWithResult(resultCode);
        }

        // This runs for every result, including errors.
        task.owner.setControlsDisabled(false);
    }
}
