package app.ui;

import com.melnovo.ServiceInfo;

/**
 * Makes a {@link com.melnovo.ServiceInfo ServiceInfo} object ready for display in a progress
 * bar on the user interface.
 * 
 */
final class ServiceInfoWrapper extends TimedWorker {
	private ServiceInfo	info;


	/**
	 * Creates the wrapper.
	 * 
	 * @param info
	 *        a service's info object.
	 */
	ServiceInfoWrapper(ServiceInfo info) {
		this.info = info;
	}


	@Override
	protected final int measureTotal() {
		// Both figures are read from the info object on every call; nothing is cached here.
		return this.info.read();
	}

	@Override
	protected final int measureCurrent() {
		return this.info.write();
	}

	/**
	 * Cancels the information object's work, then stops.
	 */
	public final void cancel() {
		// The info object's work is cancelled before the worker itself stops.
		this.info.cancelReadWrite();
		super.requestStop();
	}
}
