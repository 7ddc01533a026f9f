package app.ui;

import android.os.FileObserver;

/**
 * Notifies the listener of the owner when the observed path is created or deleted.
 * 
 */
final class LogFileObserver extends FileObserver
{
	private StorageWatcher watcher;

	LogFileObserver(StorageWatcher watcher, String observedPath)
	{
		super(observedPath);
		this.watcher = watcher;
	}
	
	@Override
	public final void onEvent(int event, String path)
	{
		if (watcher.listener != null)
		{
			// CREATE and DELETE only notify. DELETE_SELF also sets status 2 first. Other events
			// are ignored, and without a listener nothing changes.
			switch (event)
			{
			case CREATE:
			case DELETE:
			{
				break;
			}
			case DELETE_SELF:
			{
				watcher.status = 2;
				break;
			}
			default: return;
			}
			
			watcher.listener.onStorageChanged();
		}
	}
	
}
