/*
 * Reads per-pointer velocities from a VelocityTracker through an implementation that is chosen
 * once, when the class loads, based on the running SDK level.
 */
package app.ui;

import android.os.Build;
import android.view.VelocityTracker;

public final class VelocityCompat {
    /**
     * Used below API 11. pointerId is ignored, and the tracker's velocity without a pointer id is
     * returned.
     */
    static class VelocityLegacyImpl implements VelocityImpl {
        @Override
        public float getXVelocity(VelocityTracker tracker, int pointerId) {
            return tracker.getXVelocity();
        }

        @Override
        public float getYVelocity(VelocityTracker tracker, int pointerId) {
            return tracker.getYVelocity();
        }
    }

    /**
     * Used from API 11, where velocity per pointer is read through VelocityTracker.
     */
    static class VelocityApi11Impl implements VelocityImpl {
        @Override
        public float getXVelocity(VelocityTracker tracker, int pointerId) {
            return tracker.getXVelocity(pointerId);
        }

        @Override
        public float getYVelocity(VelocityTracker tracker, int pointerId) {
            return tracker.getYVelocity(pointerId);
        }
    }

    /**
     * Strategy interface. Both implementations take the same arguments, so callers never check the
     * SDK level themselves.
     */
    static interface VelocityImpl {
        float getXVelocity(VelocityTracker tracker, int pointerId);
        float getYVelocity(VelocityTracker tracker, int pointerId);
    }

    /**
     * Set in the static initializer below. HONEYCOMB is API level 11, so devices at that level or
     * above read per-pointer velocity.
     */
    static VelocityImpl impl;
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            impl = new VelocityApi11Impl();
        } else {
            impl = new VelocityLegacyImpl();
        }
    }

    /**
     * pointerId affects the result only on API 11 and above. As VelocityTracker requires,
     * computeCurrentVelocity must be called on the tracker before reading.
     */
    public static float getXVelocity(VelocityTracker tracker, int pointerId) {
        return impl.getXVelocity(tracker, pointerId);
    }

    public static float getYVelocity(VelocityTracker tracker, int pointerId) {
        return impl.getYVelocity(tracker, pointerId);
    }
}
