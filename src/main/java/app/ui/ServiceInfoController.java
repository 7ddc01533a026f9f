/*
 * Supplies the ServiceInfo hooks of ActivityResultWaiter. The service code comes from open(),
 * selecting a service closes it, and binding starts ProgressCallback for a result, passing the
 * service info handle as an extra.
 */
package app.ui;

import android.content.Intent;

import com.melnovo.ServiceInfo;

public final class ServiceInfoController extends ActivityResultWaiter {
    @Override
    public final int getServiceCode(ServiceInfo serviceInfo) {
        return serviceInfo.open();
    }

    @Override
    public final void onServiceSelected(ServiceInfo serviceInfo) {
        serviceInfo.close();
    }

    @Override
    public final void onServiceBound(BaseActivity currentActivity, ServiceInfo serviceInfo) {
        Intent intent = new Intent(currentActivity, ProgressCallback.class);
        intent.putExtra("EXTRA_SERVICE_INFO_POINTER", serviceInfo.getServiceInfoHandle());
        // The shared result is reset to not ready with choice 14 before the activity starts. This
        // activity is registered as the result listener before startActivityForResult runs.
        result.ready = false;
        result.choice = 14;
        currentActivity.mActivityResultListener = this;
        currentActivity.startActivityForResult(intent, 0);
    }

    @Override
    public final boolean canHandle(BaseActivity currentActivity) {
        return currentActivity.isReady();
    }

    @Override
    public final int getRequestCode() {
        return waitForResult();
    }
}
