/*
 * One-shot pre-draw listener that finishes shared-element setup at the next frame. It first
 * unregisters itself. When a transition object exists, it then excludes the previous shared
 * elements, rebuilds the named-view map through FragmentTransition, sets the epicenter target,
 * updates names and clears FragmentTransition state.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

final class FragmentTransitionPreDraw implements ViewTreeObserver.OnPreDrawListener {
    final FragmentTransition host;
    final View container;
    final Object transitionObject;
    final ArrayList sharedElements;
    final FragmentTransition.Callback callback;
    final boolean reverse;
    final SupportFragment enterFragment;
    final SupportFragment exitFragment;

	FragmentTransitionPreDraw(FragmentTransition host, ViewGroup container, Object transitionObject, ArrayList sharedElements, FragmentTransition.Callback callback, boolean reverse, SupportFragment enterFragment, SupportFragment exitFragment) {
		this.host = host;
		this.container = container;
		this.transitionObject = transitionObject;
		this.sharedElements = sharedElements;
		this.callback = callback;
		this.reverse = reverse;
		this.enterFragment = enterFragment;
		this.exitFragment = exitFragment;
	}

	@Override
	public final boolean onPreDraw() {
		// Unregistering first keeps this work to a single frame.
		this.container.getViewTreeObserver().removeOnPreDrawListener(this);
		if (this.transitionObject != null) {
			FragmentTransitionSupport.excludeViews(this.transitionObject, this.sharedElements);
			// The same list is reused: emptied after the exclusion, then passed to
			// setEpicenterTarget.
			this.sharedElements.clear();
			ArrayMap namedViews = FragmentTransition.computeNamedViews(this.host, this.callback, this.reverse, this.enterFragment);
			FragmentTransitionSupport.setEpicenterTarget(this.transitionObject, this.callback.epicenterView, namedViews, this.sharedElements);
			FragmentTransition.updateNames(this.host, namedViews, this.callback);
			FragmentTransition.clearState();
		}
		// Returning true lets the frame draw.
		return true;
	}
}
