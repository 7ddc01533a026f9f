package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import java.io.File;

/**
 * Watches a path: its status (0 ok, 1 on unmounted media, 2 missing) follows media broadcasts
 * and file events, and the callback hears of each change.
 */
public final class StorageWatcher {

    public interface StorageWatcherCallback {
        void onStorageChanged();
    }

    private final Context context;
    public String path;
    public int status = 2;
    public StorageWatcherCallback callback;
    private StorageWatchReceiver receiver;
    private FileEventObserver observer;

    public StorageWatcher(Context context) {
        this.context = context;
    }

    public final void setPath(String path) {
        this.path = path;
        checkStatus();
        if (receiver != null)
            observe();
    }

    final void checkStatus() {
        if (path == null)
            status = 2;
        else if (path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())
                && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            status = 1;
        else
            status = new File(path).exists() ? 0 : 2;
    }

    public final void start() {
        if (receiver != null)
            return;
        receiver = new StorageWatchReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addDataScheme("file");
        context.registerReceiver(receiver, filter);
        checkStatus();
        observe();
    }

    public final void stop() {
        if (receiver == null)
            return;
        context.unregisterReceiver(receiver);
        receiver = null;
        if (observer != null)
            observer.stopWatching();
        observer = null;
    }

    private void observe() {
        if (observer != null)
            observer.stopWatching();
        observer = path != null ? new FileEventObserver(this, path) : null;
        if (observer != null)
            observer.startWatching();
    }
}
