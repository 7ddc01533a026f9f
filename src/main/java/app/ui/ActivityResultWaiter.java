/*
 * Hands an activity result from the callback thread to a thread blocked in waitForResult:
 * onActivityResult stores the result code in the shared holder, sets ready and notifies under the
 * holder's lock.
 */
package app.ui;

import android.content.Intent;

import com.melnovo.ServiceInfo;

public abstract class ActivityResultWaiter implements BaseActivity.ActivityResultListener {

	protected ResultHolder result = new ResultHolder();
	
	@Override
	public final void onActivityResult(BaseActivity activity, int requestCode, int resultCode, Intent data) {

		synchronized(result) {
			result.ready = true;
			result.choice = resultCode;
			result.notify();
		}
		activity.mActivityResultListener = null;
	}
	
	protected final int waitForResult() {
		synchronized(result) {
			// The loop rechecks ready after every wake, so a spurious wakeup or an interrupt
			// (which is only logged) goes back to waiting.
			while(!result.ready)
				try {
					result.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}
		return result.choice;
	}

	public abstract int getRequestCode();
	public abstract boolean canHandle(BaseActivity activity);
	public abstract void onServiceSelected(ServiceInfo serviceInfo);
	public abstract void onServiceBound(BaseActivity activity, ServiceInfo serviceInfo);
	public abstract int getServiceCode(ServiceInfo serviceInfo);
	
}
