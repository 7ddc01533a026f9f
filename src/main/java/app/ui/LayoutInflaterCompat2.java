/*
 * Installs a ResultRowView.ViewFactory on a LayoutInflater through an implementation chosen once,
 * in the static initializer, from the running API level. Below Honeycomb it goes through
 * LayoutInflaterCompat, and from Honeycomb up it uses InflaterFactoryInstaller. installFactory
 * simply delegates to IMPL.
 */
package app.ui;

import android.os.Build;
import android.view.LayoutInflater;

public final class LayoutInflaterCompat2 {
    static Impl IMPL;

    static {
        // Checks the highest level first. For example, API 19 fails the Lollipop test and gets
        // Api11Impl, while API 9 gets BaseImpl.
        int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.LOLLIPOP) {
            IMPL = new Api21Impl();
        } else if (version >= Build.VERSION_CODES.HONEYCOMB) {
            IMPL = new Api11Impl();
        } else {
            IMPL = new BaseImpl();
        }
    }

    public static void installFactory(LayoutInflater inflater, ResultRowView.ViewFactory customViewFactory) {
        IMPL.install(inflater, customViewFactory);
    }

    static class BaseImpl implements Impl {
        
        @Override
        public void install(LayoutInflater inflater, ResultRowView.ViewFactory customViewFactory) {
            LayoutInflaterCompat.installFactory(inflater, customViewFactory);
        }
    }

    static class Api11Impl extends BaseImpl {
        
        @Override
        public void install(LayoutInflater inflater, ResultRowView.ViewFactory customViewFactory) {
            InflaterFactoryInstaller.installFactory(inflater, customViewFactory);
        }
    }

    static class Api21Impl extends Api11Impl {
        
        @Override
        public void install(LayoutInflater inflater, ResultRowView.ViewFactory customViewFactory) {
            // Makes the same call as Api11Impl.
            InflaterFactoryInstaller.installFactory(inflater, customViewFactory);
        }
    }

    interface Impl {
        void install(LayoutInflater inflater, ResultRowView.ViewFactory customViewFactory);
    }

}
