/*
 * Watches one path and relays creation and deletion inside it to the StorageWatcher's listener;
 * deletion of the watched path itself also sets the watcher's status to 2 before notifying.
 */
package app.ui;

import android.os.FileObserver;

final class FileEventObserver extends FileObserver
{
   FileEventObserver (final StorageWatcher watcher, final String path)
   {
      super (path);
      this.watcher = watcher;
   }

   public final void onEvent (final int event, final String path)
   {
      // Events that arrive while no listener is set are dropped, and event types other than the
      // three below are ignored.
      if (watcher.listener != null)
         switch (event)
         {
            case FileObserver.CREATE:
            case FileObserver.DELETE:
               watcher.listener.onStorageChanged ();
               break;

            case FileObserver.DELETE_SELF:
               watcher.status = 2;
               watcher.listener.onStorageChanged ();
               break;
         }
   }

   private StorageWatcher watcher;
}
