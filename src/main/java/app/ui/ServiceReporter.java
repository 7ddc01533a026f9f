package app.ui;

import com.melnovo.MelnovoApplication;
import com.melnovo.ServiceInfo;
import com.melnovo.report.Report;

/**
 * a utility class that names the report after the current activity
 * and hands the service info to the executor
 */
public final class ServiceReporter implements Runnable {
    public ServiceReporter(MelnovoApplication application, ActivityResultWaiter handler, ServiceInfo info) {
    	super();
        this.application = application;
        this.executor = handler;
        this.info = info;
    }

    @Override
    public final void run() {
        // The report is named after the exec activity's title before the executor hears of the
        // bound service, so the name is already set when it runs.
        Report.setReportName(MelnovoApplication.getExecActivity(application).getTitle().toString());
        executor.onServiceBound(MelnovoApplication.getExecActivity(application), info);
    }

    private MelnovoApplication application;
    private final ActivityResultWaiter executor;
    private final ServiceInfo info;
}
