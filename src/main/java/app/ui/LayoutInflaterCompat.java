/*
 * Adapts a ResultRowView.ViewFactory to LayoutInflater.Factory2, so inflation requests with or
 * without a parent are forwarded to its createView.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

class LayoutInflaterCompat {
    static void installFactory(LayoutInflater inflater, ResultRowView.ViewFactory factory) {
        // A null factory is installed as null, not wrapped; the platform lets an inflater take a
        // factory only once.
        inflater.setFactory(factory != null? new ViewFactoryAdapter(factory) : null);
    }

    static class ViewFactoryAdapter implements LayoutInflater.Factory2 {
        final ResultRowView.ViewFactory delegate;

        ViewFactoryAdapter(ResultRowView.ViewFactory factory) {
            delegate = factory;
        }

        @Override
        public View onCreateView(String name, Context context, AttributeSet attrs) {
            // The parentless form passes null as the parent, so createView must accept that.
            return delegate.createView(null, name, context, attrs);
        }

        @Override
        public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
            return delegate.createView(parent, name, context, attrs);
        }

        @Override
        public String toString() {
            return getClass().getName() + "{" + delegate + "}";
        }
    }
}
