package app.ui;

import com.melnovo.report.Report;

/**
 * Notifies report listeners when the watched storage changes
 */

public final class ReportRefreshCallback implements StorageWatcher.StorageWatcherCallback {

    /**
     * No detail of the change is passed on; every report update listener is told.
     */
    public final void onStorageChanged() {
        Report.notifyUpdateListeners();
    }
}
