package app.ui;

/**
 * Runnable that clears dirty on the task owner's activity and enables its controls again.
 */
final class ResetRunnable implements Runnable {
  private WaitAndRunTask owner;
  
  ResetRunnable(WaitAndRunTask task) {
    owner = task;
  }

  @Override
  public final void run() {
    owner.activity.dirty = false;
    owner.activity.setControlsDisabled(false);
  }
}
