/*
 * Wraps a FileChooserActivity as a Runnable, so running or posting it calls that activity's
 * reloadFiles.
 */
package app.ui;

final class CallbackRunner implements Runnable {
	private FileChooserActivity target;

	CallbackRunner(FileChooserActivity target) {
		super();
		this.target = target;
	}
	
	@Override
	public final void run() {
		target.reloadFiles();
	}
}
