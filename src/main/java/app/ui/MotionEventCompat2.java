/*
 * Reads the pointer count, ids and coordinates from a MotionEvent through one implementation that
 * the static block picks from the running SDK level. Below Eclair, BaseImpl reports a single
 * pointer and rejects any index but 0. From Eclair up, calls go to PointerCompat; the Gingerbread
 * and Honeycomb MR1 subclasses add nothing, so all levels from 5 behave alike. getActionIndex
 * needs no implementation because it works on the action bits directly.
 */
package app.ui;

import android.os.Build;
import android.view.MotionEvent;

public final class MotionEventCompat2 {

    interface MotionEventImpl {
        int getPointerCount(MotionEvent motionEvent);

        int getPointerId(MotionEvent motionEvent, int pointerIndex);

        float getX(MotionEvent motionEvent, int pointerIndex);

        float getY(MotionEvent motionEvent, int pointerIndex);
    }

    /**
     * Chosen by the static block when the class loads, before any wrapper below can use it.
     */
    static MotionEventImpl impl;

    public static int getActionIndex(MotionEvent event) {
        // Bits 8 to 15 of the action hold the pointer index: action 0x0105, a pointer-down for
        // index 1, gives (0x0105 >> 8) & 0xFF = 1.
        return (event.getAction() >> 8) & ((1 << 8) - 1);
    }

    public static int getPointerId(MotionEvent event, int pointerIndex) {
        return impl.getPointerId(event, pointerIndex);
    }

    public static float getX(MotionEvent event, int pointerIndex) {
        return impl.getX(event, pointerIndex);
    }

    public static float getY(MotionEvent event, int pointerIndex) {
        return impl.getY(event, pointerIndex);
    }

    public static int getPointerCount(MotionEvent event) {
        return impl.getPointerCount(event);
    }

    static class BaseImpl implements MotionEventImpl {
        @Override // app.ui.MotionEventCompat2.MotionEventImpl
        public int getPointerId(MotionEvent event, int pointerIndex) {
            // Only index 0 exists here, matching the count of 1, so any other index throws instead
            // of returning an id.
            if(pointerIndex != 0) {
                throw new IndexOutOfBoundsException("Pre-Eclair does not support multiple pointers");
            }
            return 0;
        }

        @Override // app.ui.MotionEventCompat2.MotionEventImpl
        public float getX(MotionEvent event, int pointerIndex) {
            if (pointerIndex != 0) {
                throw new IndexOutOfBoundsException("Pre-Eclair does not support multiple pointers");
            }
            return event.getX();
        }

        @Override // app.ui.MotionEventCompat2.MotionEventImpl
        public float getY(MotionEvent event, int pointerIndex) {
            if (pointerIndex != 0) {
                throw new IndexOutOfBoundsException("Pre-Eclair does not support multiple pointers");
            }
            return event.getY();
        }

        @Override // app.ui.MotionEventCompat2.MotionEventImpl
        public int getPointerCount(MotionEvent event) {
            // Without multi-touch support, each event stands for exactly one pointer.
            return 1;
        }
    }

    /**
     * Delegates every call to PointerCompat, so indexes above 0 are passed through.
     */
    static class ApiLevel5Impl extends MotionEventCompat2.BaseImpl {


        @Override // app.ui.MotionEventCompat2.MotionEventImpl
        public int getPointerId(MotionEvent event, int pointerIndex) {
            return PointerCompat.getPointerId(event, pointerIndex);
        }

        @Override // app.ui.MotionEventCompat2.MotionEventImpl
        public float getX(MotionEvent event, int pointerIndex) {
            return PointerCompat.pointerX(event, pointerIndex);
        }

        @Override // app.ui.MotionEventCompat2.MotionEventImpl
        public float getY(MotionEvent event, int pointerIndex) {
            return PointerCompat.pointerY(event, pointerIndex);
        }

        @Override // app.ui.MotionEventCompat2.MotionEventImpl
        public int getPointerCount(MotionEvent event) {
            return PointerCompat.pointerCount(event);
        }
    }

    /**
     * Behaves the same as ApiLevel5Impl; the static block picks it for Gingerbread up to, but not
     * including, Honeycomb MR1.
     */
    static class ApiLevel9Impl extends MotionEventCompat2.ApiLevel5Impl {
    }

    /**
     * Also adds nothing; it is the pick for Honeycomb MR1 and later.
     */
    static class ApiLevel12Impl extends MotionEventCompat2.ApiLevel9Impl {
    }

    static {
        // The tests run newest first, so each device gets the highest class that fits: SDK 10
        // fails the test for 12, passes the one for 9 and gets ApiLevel9Impl.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            impl = new MotionEventCompat2.ApiLevel12Impl();
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            impl = new MotionEventCompat2.ApiLevel9Impl();
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            impl = new MotionEventCompat2.ApiLevel5Impl();
        } else {
            impl = new MotionEventCompat2.BaseImpl();
        }
    }
}
