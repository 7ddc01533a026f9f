package app.ui;

import android.view.LayoutInflater;

class InflaterFactoryInstaller {

	static void installFactory(LayoutInflater ivl, ResultRowView.ViewFactory vf) {
		// The factory is wrapped before installing; an inflater accepts a factory only once.
		ivl.setFactory2(vf != null ? new LayoutInflaterCompat.ViewFactoryAdapter(vf) : null);
	}
}
