package app.ui;

import android.os.Environment;

import java.io.File;

public final class StorageMonitor {
    public interface Listener
    {
        void onChange();
    }
    
    FileChooserActivity parent;
    FileChooserActivity listener;
    String path;
    StorageMonitorReceiver fileItem;
    LogFileObserver file;
    boolean ready;
    int status;

    StorageMonitor(FileChooserActivity parent)
    {
        this.parent = parent;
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
                this.status = new File(this.path).exists() ? 0 : 2;
            }
        }
        else
        {
            this.status = 2;
        }
    }
}
