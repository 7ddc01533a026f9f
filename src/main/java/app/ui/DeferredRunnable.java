/*
 * Runs BaseActivity.showHeldProgress for its target activity whenever it is executed, for example
 * after being posted.
 */
package app.ui;

final class DeferredRunnable implements Runnable {
    private BaseActivity target;

    DeferredRunnable(BaseActivity target) {
        this.target = target;
    }

    @Override
    public final void run() {
        BaseActivity.showHeldProgress(target);
    }
}
