/*
 * Runnable that asks the waiter whether it can handle the application's exec activity, stores the
 * answer in the holder's result field, then clears the report name.
 */
package app.ui;

import com.melnovo.MelnovoApplication;
import com.melnovo.report.Report;

public final class ReportTask implements Runnable {

    public ReportTask(MelnovoApplication application, ResultHolder result, ActivityResultWaiter executor)
    {
        this.application = application;
        this.result = result;
        this.executor = executor;
    }

    @Override
    public final void run() {
        result.result = executor.canHandle(MelnovoApplication.getExecActivity(application));
        Report.setReportName(null);
    }

    private final ResultHolder result;
    private final ActivityResultWaiter executor;
    private MelnovoApplication application;
}
