/*
 * Background thread that alternates between serving pending requests and periodic or on-demand
 * idle measurements, posting each step to a shared handler and blocking until it is acknowledged.
 * Each instance takes the first free entry of the static 16-entry workers array, and that slot is
 * sent as arg1 of every message. run posts state 4 at start, 2 with measureCurrent for each
 * pending request, 1 with measureTotal for each idle measurement, and 0 at exit. Callers steer the
 * loop through setPaused, waitUntilIdle, waitUntilReady and setIntervalMillis over separate locks.
 */
package app.ui;

import android.os.Message;

public abstract class TimedWorker extends Thread {
	public interface StatusListener {
		public void onStatus(int what, int arg1);
	};

	public interface ProgressListener {
		public void onProgress(int value, int maximum);
	};

	public volatile int pending;
	public StatusListener reporter;
	public ProgressListener callback;
	public Object pauseLock = new Object();
	public boolean suspended;
	boolean acknowledged;
	Object syncLock = new Object();

	static void acknowledge(TimedWorker worker) {
		worker.acknowledged = true;
	}

	/**
	 * If all 16 entries are taken, the worker is not registered and slot stays 0.
	 */
	public TimedWorker() {
		super();
		for (int i = 0; i < workers.length; ++i) {
			if (workers[i] == null) {
				workers[i] = this;
				slot = i;
				return;
			}
		}
	}

	/**
	 * posts the state to the handler and blocks until it has been acknowledged.
	 */
	public void notifyState(int what, int param) {
		if (reporter != null) {
			reporter.onStatus(what, param);
		}
		// The flag is cleared before sending so an acknowledgement of this message cannot be
		// overwritten.
		acknowledged = false;
		Message message = handler.obtainMessage(what, slot, param);
		handler.sendMessage(message);
		synchronized (syncLock) {
			while (!acknowledged) {
				try {
					syncLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	protected abstract int measureCurrent();

	protected abstract int measureTotal();

	@Override
	public void run() {
		notifyState(4, 0);
		// Starting one interval in the past makes the first periodic measurement due at once.
		long lastTime = System.nanoTime() - this.intervalNanos;
		// After requestStop the loop still drains the remaining pending requests before posting
		// state 0.
		while (!this.stopRequested || this.pending > 0) {
			synchronized (pauseLock) {
				while (suspended) {
					try {
						pauseLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// ready is false during an iteration and true after its sleep, so waitUntilReady
			// returns only between iterations.
			synchronized (readyLock) {
				ready = false;
			}
			boolean continuous = false;
			long interval;
			int current;
			synchronized (this) {
				interval = this.intervalNanos;
				// Each iteration consumes at most one pending request.
				if (this.pending > 0) {
					current = pending;
					--this.pending;
				} else
					current = -1;
			}
			if (current >= 0) {
				current = measureCurrent();
				notifyState(2, current);
				continuous = true;
			}
			// a negative interval fires once per idle request, otherwise periodically
			if (idle && !stopRequested) {
				synchronized (idleLock) {
					// current is reused as a flag: 1 once an idle measurement has happened since
					// paused was last cleared.
					current = paused ? 1 : 0;
				}
				// For example, with setIntervalMillis(500) a measurement runs once more than 500
				// ms have passed. With a negative interval it runs once, until setPaused(true) or
				// waitUntilIdle clears paused.
				if (interval < 0L && current == 0 || interval >= 0L && System.nanoTime() - lastTime > interval) {
					current = measureTotal();
					notifyState(1, current);
					lastTime = System.nanoTime();
					synchronized (idleLock) {
						paused = true;
						idleLock.notifyAll();
					}
					continuous = true;
				}
			}
			try {
				// Sleeps 1 ms after doing work and 100 ms otherwise.
				sleep(continuous ? 1 : 100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			synchronized (readyLock) {
				ready = true;
				readyLock.notify();
			}
		}
		notifyState(0, 0);
	}

	@Override
	public void start() {
		if (!isAlive()) {
			super.start();
		}
	}

	public void requestStop() {
		if (isAlive()) {
			stopRequested = true;
		} else {
			// A worker that never started or has already ended reports state 0 at once, on the
			// calling thread.
			notifyState(0, 0);
		}
	}

	public final void setPaused(boolean yes) {
		// idleLock before this, the order waitUntilIdle takes them in.
		synchronized (idleLock) {
			synchronized (this) {
				idle = yes;
				if (idle) {
					paused = false;
				}
			}
		}
	}

	public final void waitUntilIdle() throws InterruptedException {
		// Forces idle mode and blocks until run completes one idle measurement, then restores the
		// previous idle flag.
		boolean wasIdle = idle;
		synchronized (idleLock) {
			synchronized (this) {
				paused = false;
				idle = true;
			}
			while (!paused) {
				idleLock.wait();
			}
		}
		synchronized (this) {
			idle = wasIdle;
		}
	}

	public final int getPending() {
		synchronized (this) {
			return pending;
		}
	}

	public final void setIntervalMillis(int intervalMillis) {
		if (intervalMillis < 0) {
			synchronized (this) {
				this.intervalNanos = -1L;
			}
		} else {
			synchronized (this) {
				// For example, 250 ms becomes 250000000 ns; any negative value becomes -1, meaning
				// on demand.
				this.intervalNanos = 1000000L * intervalMillis;
			}
		}
	}

	public final void waitUntilReady() {
		synchronized (pauseLock) {
			// The loop stays suspended afterwards until suspended is cleared and pauseLock is
			// notified.
			suspended = true;
		}
		synchronized (readyLock) {
			while (!ready) {
				try {
					readyLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private boolean ready;
	private volatile boolean idle = false;
	private volatile boolean stopRequested = false;
	private Object readyLock = new Object();
	private Object idleLock = new Object();
	private boolean paused;
	private volatile long intervalNanos;
	static TimedWorker[] workers = new TimedWorker[16];
	private static TaskMessageHandler handler = new TaskMessageHandler();
	private int slot;
}
