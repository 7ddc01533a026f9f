/*
 * On a broadcast, re-checks the watcher's status when its path lies under the external storage
 * directory, and calls the listener only if the status entered or left 1. Watchers with a null
 * path, or a path elsewhere, are left untouched.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

final class StorageWatchReceiver extends BroadcastReceiver {

    private StorageWatcher watcher;

    StorageWatchReceiver(StorageWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        boolean shouldUpdate;

        if (watcher.path != null) {
            String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();

            shouldUpdate = watcher.path != null && watcher.path.startsWith(storagePath);
        }
        else {
            shouldUpdate = false;
        }

        if (shouldUpdate) {
            int status = watcher.status;

            // status is the value before checkStatus; for example, 2 to 1 or 1 to 0 reaches the
            // listener, while 0 to 0 or 2 to 0 returns early.
            watcher.checkStatus();

            // notify only when the status changes to or from 1
            if ((status == 1 || watcher.status != 1)
                && !(status == 1 && watcher.status != 1)) {
                return;
            }

            if (watcher.listener != null) {
                watcher.listener.onStorageChanged();
            }
        }

        return;
    }
}
