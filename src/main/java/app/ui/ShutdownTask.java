/*
 * Runnable that tears the application down in a fixed order. It finishes the activity from
 * getExecActivity, calls clearNativeThread, unregisters the Bluetooth and USB handlers, and
 * finally releases Report for the application.
 */
package app.ui;

import com.melnovo.MelnovoApplication;
import com.melnovo.report.Report;
import com.melnovo.sm2lib.AndroidBth0;
import com.melnovo.sm2lib.AndroidUsb1;

public final class ShutdownTask implements Runnable {
    private MelnovoApplication application;

    public ShutdownTask(MelnovoApplication app) {
        this.application = app;
    }

    @Override
    public final void run() {
        MelnovoApplication.getExecActivity(this.application).finish();
        MelnovoApplication.clearNativeThread(this.application);
        AndroidBth0.unregister(this.application);
        AndroidUsb1.unregister(this.application);
        Report.release(this.application);
    }
}
