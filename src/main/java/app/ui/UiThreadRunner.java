/*
 * Runnable that runs the wrapped action only while the application's exec activity is still its
 * current activity. It then records 1 for ran or 2 for skipped in the holder's choice and wakes
 * one waiter.
 */
package app.ui;

import com.melnovo.MelnovoApplication;

/**
 * a utility class that takes a runnable and executes it on the
 * current UI thread
 */
public final class UiThreadRunner implements Runnable {
	private MelnovoApplication application;
    public UiThreadRunner(MelnovoApplication application, Runnable action, ResultHolder result) {
        super();
        this.application = application;
        this.action = action;
        this.result = result;
    }

    @Override
    public final void run() {
        boolean failed;
        // The activities are compared by reference.
        if (MelnovoApplication.getExecActivity(application) != MelnovoApplication.getCurrentActivity(application)) {
            failed = true;
        }
        else {
            action.run();
            failed = false;
        }
        synchronized (result) {
            result.choice = failed ? 2 : 1;
            result.notify();
        }
    }

    private final Runnable action;
    private final ResultHolder result;
}
