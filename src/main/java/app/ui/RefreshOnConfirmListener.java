package app.ui;

import android.content.DialogInterface;

final class RefreshOnConfirmListener implements DialogInterface.OnClickListener {

    private ReportListActivity reportList;

    RefreshOnConfirmListener(ReportListActivity reportList) {
        this.reportList = reportList;
    }

    /**
     * The Yes button of the delete confirmation; false makes deleteReports delete instead of asking
     * again.
     */
    public final void onClick(DialogInterface dialog, int which) {
        this.reportList.deleteReports(false);
    }
}
