/*
 * Collects (what, arg1, arg2) triples in a first-in, first-out list and delivers them to the
 * owner's onMessage in the order they were sent. Delivery happens either at once or at the next
 * flush.
 */
package app.ui;

import android.view.View;

import java.util.ArrayList;

/**
 * Queues numbered state messages for its owner and hands them on in order when flushed.
 */
class MessageDispatcher {
	/**
	 * Receives the messages; its host view is where scrolls are reported.
	 */
	static class Owner {
		View host;

		void onMessage(int what, int arg1, int arg2) {
		}

		static View getHost(Owner owner) {
			return owner.host;
		}
	}

	Owner owner;
	/** Set while a reset waits to be sent. */
	boolean pendingReset;
	private final ArrayList<int[]> queue = new ArrayList<int[]>();

	/**
	 * With now set, the queue is flushed at once.
	 */
	void sendMessage(int what, int arg1, int arg2, boolean now) {
		// A message is queued even when there is no owner, and flush still removes it, so messages
		// flushed while owner is null are discarded rather than kept.
		queue.add(new int[] { what, arg1, arg2 });
		if (now)
			flush();
	}

	void flush() {
		while (!queue.isEmpty()) {
			int[] message = queue.remove(0);
			if (owner != null)
				owner.onMessage(message[0], message[1], message[2]);
		}
	}
}
