/*
 * Broadcast receiver that, when the watcher's path lies under the external storage directory,
 * re-checks the watcher's status. It calls the listener only if the status moved into or out of 1.
 * A null path, or a path outside that directory, is ignored.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

final class StorageMonitorReceiver extends BroadcastReceiver {

    private StorageWatcher monitor;

    StorageMonitorReceiver(StorageWatcher monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        boolean shouldUpdate;

        if (monitor.path != null) {
            String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();

            shouldUpdate = monitor.path != null && monitor.path.startsWith(storagePath);
        }
        else {
            shouldUpdate = false;
        }

        if (shouldUpdate) {
            int status = monitor.status;

            // status keeps the value from before the re-check; for example, 0 to 1 or 1 to 2
            // notifies, while 1 to 1 or 0 to 2 returns at the check below.
            monitor.checkStatus();

            // notify only when the status changes to or from 1
            if ((status == 1 || monitor.status != 1)
                && !(status == 1 && monitor.status != 1)) {
                return;
            }

            if (monitor.listener != null) {
                monitor.listener.onStorageChanged();
            }
        }

        return;
    }
}
