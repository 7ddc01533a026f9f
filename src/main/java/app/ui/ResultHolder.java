package app.ui;

// utility class to allow to return other results and wait for completion

public final class ResultHolder {
	public String text;
	public int status;
	public boolean cancelled;
	public int choice;
	public boolean ready;
	public boolean result;
	/** Signals not yet consumed by NativeThread.pumpUntilDone. */
	public int signalCount;

	/**
	 * Blocks until ready is set and this holder is notified; interrupts do not end the wait.
	 */
	public final boolean awaitResult() {
		synchronized (this) {
			while (!ready) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
}
