package app.ui;

import com.melnovo.MelnovoApplication;

public final class AppStartTask implements Runnable {
    final MelnovoApplication application;
    private final long nativeContext;
    private final int appStateMask;
    private final boolean enabled = true;

    public AppStartTask(MelnovoApplication app, long nativeContext, int appStateMask) {
        this.application = app;
        this.nativeContext = nativeContext;
        this.appStateMask = appStateMask;
    }

    @Override
    public final void run() {
        // Runs on the calling thread first. The screen is re-enabled on the current activity's UI
        // thread only after this call returns.
        MelnovoApplication.selectMenuItem(this.application, this.nativeContext, this.appStateMask);
        this.application.execOnCurrentActivityUIThread(new ScreenEnableTask(this));
    }
}
