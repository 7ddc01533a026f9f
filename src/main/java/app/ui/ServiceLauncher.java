/*
 * Links BaseActivity's service selection to an ActivityHelper screen. A service is opened to get
 * its code and closed once selected, and the activity's readiness decides whether it can be
 * handled. When a service is bound, the launcher resets the inherited result, registers itself as
 * the activity's result listener and starts ActivityHelper with the service handle in the intent.
 * The request code it reports is whatever waitForResult returns.
 */
package app.ui;

import android.content.Intent;

import com.melnovo.ServiceInfo;

// **********************************************************
// **********************************************************
// **********************************************************
//
// ServiceLauncher
//
// **********************************************************
// **********************************************************
// **********************************************************
public final class
		ServiceLauncher
		extends ActivityResultWaiter
		implements BaseActivity.ServiceLauncherListener
{
	// ####################################################
	// Methods
	// ####################################################
    @Override
    public final int getServiceCode(ServiceInfo serviceInfo)
    {
        return(serviceInfo.open());
    }

	@Override
	public final void onServiceSelected(ServiceInfo serviceInfo)
	{
		serviceInfo.close();
	}

	@Override
	public final boolean canHandle(BaseActivity activity)
	{
		return activity.isReady();
	}

	@Override
	public final void onServiceBound(BaseActivity activity, ServiceInfo serviceInfo)
	{
		Intent activityHelperIntent = new Intent(activity, ActivityHelper.class);
		// ActivityHelper finds the service through this handle, stored under its serviceInfoKey.
		activityHelperIntent.putExtra(ActivityHelper.serviceInfoKey, serviceInfo.getServiceInfoHandle());

		// ready is cleared before the launch, so a flag left over from an earlier result does not
		// stand for this one.
		result.ready = false;
		result.choice = 14;

		// The listener is set before startActivityForResult, so it is already in place when the
		// result arrives.
		activity.mActivityResultListener = this;
		activity.startActivityForResult(activityHelperIntent, 0);
	}

    @Override
    public final int getRequestCode()
    {
        return(waitForResult());
    }
}
