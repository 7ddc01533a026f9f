/*
 * Feeds TimedWorker's progress measurement from a ServiceInfo: the current amount comes from
 * write() and the total from read(). cancel first cancels the ServiceInfo's read/write and only
 * then asks the worker to stop.
 */
package app.ui;

import com.melnovo.ServiceInfo;

// **********************************************************
// **********************************************************
// **********************************************************
//
// ServiceTaskItem
//
// **********************************************************
// **********************************************************
// **********************************************************
final class ServiceTaskItem extends TimedWorker
{
	private ServiceInfo mServiceInfo;

	// ####################################################
	// Constructor
	// ####################################################
	ServiceTaskItem(ServiceInfo serviceInfo)
	{
		mServiceInfo = serviceInfo;
	}

	// ####################################################
	// Getters
	// ####################################################
	@Override
	protected final int measureCurrent()
	{
		return mServiceInfo.write();
	}

	@Override
	protected final int measureTotal()
	{
		return mServiceInfo.read();
	}

	// ####################################################
	// Control
	// ####################################################
	public final void cancel()
	{
		mServiceInfo.cancelReadWrite();
		super.requestStop();
	}
}
