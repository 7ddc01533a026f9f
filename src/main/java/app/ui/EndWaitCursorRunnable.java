package app.ui;

import com.melnovo.MelnovoApplication;

public final class EndWaitCursorRunnable implements Runnable {
    private final MelnovoApplication app;

    public EndWaitCursorRunnable(MelnovoApplication app) {
        this.app = app;
    }

    @Override
    public final void run() {
        MelnovoApplication.getExecActivity(app).endProgress();
    }
}
