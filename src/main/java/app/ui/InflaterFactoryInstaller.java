/*
 * Installs a view factory on an inflater, wrapping a non-null factory in an adapter and passing
 * null otherwise.
 */
package app.ui;

import android.view.LayoutInflater;

class InflaterFactoryInstaller {

	static void installFactory(LayoutInflater inflater, ResultRowView.ViewFactory factory) {
		inflater.setFactory2(factory != null ? new LayoutInflaterCompat.ViewFactoryAdapter(factory) : null);
	}
}
