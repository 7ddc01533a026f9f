/*
 * Declares four boolean state queries: active, busy, paused and ready.
 */
package app.ui;

public interface Flagged {
    boolean isActive();

    boolean isBusy();

    boolean isPaused();

    boolean isReady();
}
