/*
 * Lets tests run a service the way the application's native callback does, without the native
 * side. run posts the work to the application's native thread. There it asks the waiter for its
 * service code, shows the screen, and pumps and reports until the result is in. The request code
 * is stored in the returned array, which holds NONE until then. started waits for the screen's
 * intent, and close finishes the screen and hands its result back to the starting activity.
 */
package app.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import com.melnovo.MelnovoApplication;
import com.melnovo.ServiceInfo;
import com.melnovo.StartProgram;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs a service on the native thread exactly as MelnovoApplication.nativeCb_service does once its
 * hidden factory has given the waiter; the screen's result code lands in the returned array.
 */
public final class ServiceDriver {
    /**
     * Integer.MIN_VALUE is used so that any real code, 0 included, can be told apart from "not
     * finished".
     */
    public static final int NONE = Integer.MIN_VALUE;

    /**
     * Returns before the service has run; callers poll code[0] until it is no longer NONE.
     */
    public static int[] run(MelnovoApplication app, ActivityResultWaiter w, long handle) {
        int[] code = { NONE };
        app.nativeThread.post(() -> {
            ServiceInfo si = new ServiceInfo(handle);
            w.getServiceCode(si);
            app.execOnCurrentActivityUIThread(new ServiceReporter(app, w, si));
            ResultHolder res = new ResultHolder();
            // Pumps until the pending result is done, then reports it on the UI thread; this
            // repeats until res.result is set.
            do {
                app.nativeThread.pumpUntilDone(app.pendingResult);
                app.execOnCurrentActivityUIThread(new ReportTask(app, res, w));
            } while (!res.result);
            // The request code is read before onServiceSelected runs, and is then published for
            // the test.
            int result = w.getRequestCode();
            w.onServiceSelected(si);
            code[0] = result;
        });
        return code;
    }

    /**
     * The screen has finished: it goes (the menu resumes) and the menu activity gets its result,
     * as Android does when the screen was started for a result.
     */
    public static void close(ActivityController<?> screen, Activity from, Intent intent) {
        // The screen goes through pause, stop and destroy, so its result code is final before
        // receiveResult passes it on with no data.
        screen.pause().stop().destroy();
        shadowOf(from).receiveResult(intent, shadowOf(screen.get()).getResultCode(), null);
        new Instrumentation().callActivityOnResume(from);
    }

    /** The intent with which the activity started the screen for its result. */
    public static Intent started(Activity from, Class<?> screen) {
        // An array, because the lambda can only change a captured value through a reference;
        // intents that started other screens are consumed and skipped while waiting.
        Intent[] found = { null };
        StartProgram.idleUntil(() -> {
            ShadowActivity.IntentForResult i = shadowOf(from).getNextStartedActivityForResult();
            if (i != null && i.intent.getComponent() != null && i.intent.getComponent().getClassName().equals(screen.getName()))
                found[0] = i.intent;
            return found[0] != null;
        });
        return found[0];
    }
}
