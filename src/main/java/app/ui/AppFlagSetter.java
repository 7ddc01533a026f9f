/*
 * Sets adapterSettingsEnabled on the activity that MelnovoApplication.getExecActivity returns for
 * the stored application, to the flag fixed at construction, each time it runs.
 */
package app.ui;

import com.melnovo.MelnovoApplication;

public final class AppFlagSetter implements Runnable {

    private MelnovoApplication app;
    private final boolean enabled;

    public AppFlagSetter(MelnovoApplication application, boolean enabled) {
        app = application;
        this.enabled = enabled;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MelnovoApplication.getExecActivity(app).adapterSettingsEnabled = enabled;
    }
}
