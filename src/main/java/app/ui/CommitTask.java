package app.ui;

import java.util.TimerTask;

/**
 * Commits the picker's typed text on its UI thread once typing has paused.
 */
final class CommitTask extends TimerTask {
  private final NumberPicker picker;

  CommitTask(NumberPicker picker) {
    this.picker = picker;
  }

  @Override
  public final void run() {
    picker.post(new Runnable() {
      public void run() {
        picker.commitTextInRange();
      }
    });
  }
}
