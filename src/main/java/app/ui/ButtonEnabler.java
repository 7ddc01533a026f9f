/*
 * Runnable that, when run, enables the button held by the given owner's host.
 */
package app.ui;

final class ButtonEnabler implements Runnable {
    private LoadRunnable owner;

    ButtonEnabler(LoadRunnable owner) {
      this.owner = owner;
    }

    @Override
    public final void run() {
      owner.host.button.setEnabled(true);
    }
}
