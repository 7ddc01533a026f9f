/*
 * Service action whose code comes from opening the service, which is closed again on selection;
 * once bound it starts LiveDataActivity with the service handle, and getRequestCode reports
 * waitForResult().
 */
package app.ui;

import android.content.Intent;

import com.melnovo.ServiceInfo;

public final class ScanServiceAction extends ActivityResultWaiter {

    @Override
    public final int getServiceCode(ServiceInfo service) {
        return service.open();
    }

    @Override
    public final void onServiceSelected(ServiceInfo service) {
        service.close();
    }

    @Override
    public final void onServiceBound(BaseActivity activity, ServiceInfo service) {
        Intent intent = new Intent(activity, LiveDataActivity.class);
        intent.putExtra("serviceInfoPointer", service.getServiceInfoHandle());
        // The shared result is reset to not ready, with choice 14, and this object is set as
        // result listener before the activity is launched.
        this.result.ready = false;
        this.result.choice = 14;
        activity.mActivityResultListener = this;
        activity.startActivityForResult(intent, 0);
    }

    @Override
    public final boolean canHandle(BaseActivity activity) {
        return activity.isResumed();
    }

    @Override
    public final int getRequestCode() {
        return this.waitForResult();
    }
}
