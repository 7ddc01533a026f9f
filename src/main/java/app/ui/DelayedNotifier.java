/*
 * Runnable that passes the host of its stored dispatcher owner to NestedScrollHelper.notifyScroll
 * with arguments 0 and null.
 */
package app.ui;

final class DelayedNotifier implements Runnable {
    final MessageDispatcher.Owner owner;

	DelayedNotifier(MessageDispatcher.Owner dispatcherOwner) {
		this.owner = dispatcherOwner;
	}

	@Override
	public final void run() {
		NestedScrollHelper.notifyScroll(MessageDispatcher.Owner.getHost(this.owner), 0, null);
	}
}
