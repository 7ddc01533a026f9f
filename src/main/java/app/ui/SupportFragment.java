/*
 * getView returns the rootView field directly, with no lookup or creation.
 */
package app.ui;

import android.view.View;

/**
 * The part of a fragment that the transition helpers read: its root view, null until it has one.
 */
class SupportFragment {
	View rootView;

	View getView() {
		return rootView;
	}
}
