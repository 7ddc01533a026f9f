/*
 * Runnable that marks the owner's activity dirty, then calls its beginProgress, in that order.
 */
package app.ui;

final class BeginProgressTask implements Runnable {

    BeginProgressTask(ProgressRunnable owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.activity.dirty = true;
        owner.activity.beginProgress();
    }

    private ProgressRunnable owner;
}
