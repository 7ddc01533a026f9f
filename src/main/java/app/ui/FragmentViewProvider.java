/*
 * ViewProvider that returns the fragment's getView() at the moment it is asked, not at
 * construction.
 */
package app.ui;

import android.view.View;

final class FragmentViewProvider implements FragmentTransitionSupport.ViewProvider {
    final FragmentTransition host;
    final SupportFragment fragment;

	FragmentViewProvider(FragmentTransition fragmentTransition, SupportFragment fragment) {
		this.host = fragmentTransition;
		this.fragment = fragment;
	}

	@Override
	public final View getSharedView() {
		return this.fragment.getView();
	}
}
