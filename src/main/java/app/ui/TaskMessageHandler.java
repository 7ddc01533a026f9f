package app.ui;

import android.os.Handler;
import android.os.Message;

final class TaskMessageHandler extends Handler
{
	@Override
	public final void handleMessage(Message message)
	{
		// arg1 is the worker's slot, what is the state and arg2 its detail. State 0 frees the slot
		// before the callback runs.
		TimedWorker worker = TimedWorker.workers[message.arg1];
		if (message.what == 0)
			TimedWorker.workers[message.arg1] = null;
		if (worker.callback != null)
			worker.callback.onProgress(message.what, message.arg2);
		// wake up the thread waiting for this message to be handled
		synchronized (worker.syncLock) {
			TimedWorker.acknowledge(worker);
			worker.syncLock.notify();
		}
	}

	TaskMessageHandler()
	{
	}
}
