package app.ui;

/**
 * Runnable that clears resultPending on the task owner's activity.
 */
final class ResetRunnable implements Runnable {
  private WaitAndRunTask owner;
  
  ResetRunnable(WaitAndRunTask task) {
    owner = task;
  }

  @Override
  public final void run() {
    owner.activity.resultPending = false;
    ActivityHelper.access$600(owner.activity);
  }
}
