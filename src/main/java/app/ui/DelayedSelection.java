/*
 * Runnable that, when run, passes the index fixed at construction to the result listener of the
 * first group thread given, so the report happens whenever the runnable is executed.
 */
package app.ui;

final class DelayedSelection implements Runnable {
    private AxisScale.DirectGroupThread pending;
    private final AxisScale.DirectGroupThread request;
    private final int index;

    DelayedSelection(AxisScale.DirectGroupThread pendingGroup, AxisScale.DirectGroupThread requestGroup, int selectedIndex) {
        this.pending = pendingGroup;
        this.request = requestGroup;
        this.index = selectedIndex;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.pending.resultListener.onResult(this.index);
    }
}
