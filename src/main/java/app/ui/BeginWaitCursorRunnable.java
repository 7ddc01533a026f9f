/*
 * Calls beginProgress on the activity that MelnovoApplication.getExecActivity returns for the
 * stored application, each time it runs.
 */
package app.ui;

import com.melnovo.MelnovoApplication;

public final class BeginWaitCursorRunnable implements Runnable {

    private MelnovoApplication app;


    public BeginWaitCursorRunnable(MelnovoApplication application) {
        app = application;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MelnovoApplication.getExecActivity(app).beginProgress();
    }
}
