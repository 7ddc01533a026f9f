/*
 * Tracks whether one file path is available, combining a file observer on the path with broadcasts
 * about media being mounted or removed. setPath swaps the observer and recomputes status. start
 * and stop switch both sources on and off together, and active guards against registering twice.
 * status holds 0 when the file is there, 1 when its external storage is unmounted, and 2 when
 * there is no path or no file.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import java.io.File;

public final class StorageWatcher {
    public interface StorageWatcherCallback
    {
        void onStorageChanged();
    }
    
    Context context;
    public StorageWatcherCallback listener;
    String path;
    StorageWatchReceiver receiver;
    FileEventObserver observer;
    /**
     * True between start and stop; a path set while this is false gets an observer that only
     * begins watching at the next start.
     */
    boolean active;
    public int status;

    public StorageWatcher(Context context)
    {
        this.context = context;
        // Starts at 2, the same as having no path, until checkStatus runs.
        this.status = 2;
    }

    /**
     * Checks the status of the path.
     * 
     * <p>Sets the status to 2 if there is no path or it does not exist, to 1 if the path lies
     * on external storage that is not mounted, and to 0 otherwise.
     */
    final void checkStatus()
    {
        if (this.path != null)
        {
            boolean needsMounting = false;

            if (this.path != null)
            {
                // Paths under the external storage directory count as needing mounted media.
                needsMounting =
                    this.path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
            }
    
            // While external storage is unmounted, such a path reports 1 without checking whether
            // the file exists.
            if (needsMounting && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            {
                this.status = 1;
            }
            else
            {
                // For example, a path outside external storage, or any path while storage is
                // mounted, gives 0 if the file exists and 2 if it does not.
                this.status = new File(this.path).exists() ? 0 : 2;
            }
        }
        else
        {
            this.status = 2;
        }
    }

    /**
     * The observer is replaced only when the new path differs from the one held; a null path
     * counts as its own value. It starts watching at once only while the watcher is started.
     */
    public final void setPath(String path)
    {
        // For example, an old null and a new null skip, and an old "a" with a new "a" also skips.
        // An old "a" with a new null drops the observer and sets status 2.
        if ((path != null || this.path != null) && (this.path == null || path == null || path.compareTo(this.path) != 0))
        {
            if (this.observer != null)
            {
                this.observer.stopWatching();
                this.observer = null;
            }
            this.path = path;
            if (this.path != null)
            {
                this.observer = new FileEventObserver(this, path);
                if (this.active) this.observer.startWatching();
            }
            checkStatus();
        }
    }

    public final void start()
    {
        if (!this.active)
        {
            if (this.observer != null) this.observer.startWatching();
            // stop clears the receiver, so each start after a stop creates a new one.
            if (this.receiver == null) this.receiver = new StorageWatchReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // Media broadcasts carry a file: URI, and a filter without this scheme would not match them.
            filter.addDataScheme("file");
            // Each registration here is undone by stop's unregisterReceiver, which runs only while
            // active, when the receiver is registered.
            this.context.registerReceiver(this.receiver, filter);
            this.active = true;
        }
    }

    public final void stop()
    {
        if (this.active)
        {
            if (this.observer != null) this.observer.stopWatching();
            this.context.unregisterReceiver(this.receiver);
            this.receiver = null;
            this.active = false;
        }
    }
}
