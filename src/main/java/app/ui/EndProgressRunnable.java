package app.ui;

import com.melnovo.MelnovoApplication;

public final class EndProgressRunnable implements Runnable {
    private final MelnovoApplication app;

    public EndProgressRunnable(MelnovoApplication app) {
        this.app = app;
    }

    @Override
    public final void run() {
        MelnovoApplication.getExecActivity(app).endProgressDialog();
    }
}
