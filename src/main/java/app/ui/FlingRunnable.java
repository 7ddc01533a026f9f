/*
 * Advances the view's fling scroller, applies its current x as the start time, and reposts itself
 * until the fling ends.
 */
package app.ui;

final class FlingRunnable implements Runnable {
    private GraphListView view;

    FlingRunnable(GraphListView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        if (view.scroller.computeScrollOffset()) {
            view.setStartTime(view.scroller.getCurrX(), true);
            view.post(this);
        }
    }
}
