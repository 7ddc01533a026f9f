/*
 * Refreshes a report list activity: it reloads the report items, then updates the buttons, then
 * calls onReportsUpdated.
 */
package app.ui;

final class ReportUpdateTask implements Runnable {

    private ReportListActivity controller;


    ReportUpdateTask(ReportListActivity reportListActivity) {
        controller = reportListActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        controller.refreshReportItems();
        controller.updateButtons();
        controller.onReportsUpdated();
    }
}
