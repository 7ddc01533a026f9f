/*
 * Passes a chosen value to a thread blocked on the ResultHolder: the value and ready flag are
 * written under its lock, then one waiter is notified.
 */
package app.ui;

final class DialogResultCallback implements ChoiceCallback.Callback
{
	private StartSessionTask dialogHost;
	
	private final ResultHolder waiter;
	
	DialogResultCallback(StartSessionTask task, ResultHolder resultHolder) {
		dialogHost = task;
		waiter = resultHolder;
	}

	@Override
	public final void onFinished(ChoiceCallback choiceCallback, int value) {
		synchronized(waiter) {
			waiter.choice = value;
			waiter.ready = true;
			waiter.notify();
		}
	}
}
