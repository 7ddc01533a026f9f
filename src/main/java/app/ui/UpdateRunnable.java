/*
 * Runnable that flushes its MessageDispatcher each time it runs.
 */
package app.ui;

final class UpdateRunnable implements Runnable {
    final MessageDispatcher target;

    UpdateRunnable(MessageDispatcher dispatcher) {
        this.target = dispatcher;
    }

    @Override
    public final void run() {
        this.target.flush();
    }
}
