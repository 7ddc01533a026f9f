/*
 * One-shot pre-draw listener that sets up shared elements once the provider's view can be read. It
 * unregisters itself and drops the transitioning view from the transition's targets. If the
 * provider gives a view, it captures that view's named descendants, keeps those listed in
 * sharedElementNames and renames each one to its key. When a transition exists, it then rebuilds
 * the targets from the view's shared views, minus the named ones, plus the transitioning view.
 */
package app.ui;

import android.transition.Transition;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

final class SharedElementPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    final View sceneRoot;
    final Transition transition;
    final View transitioningView;
    final FragmentTransitionSupport.ViewProvider viewProvider;
	final Map sharedElementNames;
	final Map namedViews;
	final ArrayList transitionTargets;

	SharedElementPreDrawListener(View sceneRoot, Transition transition, View transitioningView, FragmentTransitionSupport.ViewProvider viewProvider, Map sharedElementNames, Map namedViews, ArrayList transitionTargets) {
		this.sceneRoot = sceneRoot;
		this.transition = transition;
		this.transitioningView = transitioningView;
		this.viewProvider = viewProvider;
		this.sharedElementNames = sharedElementNames;
		this.namedViews = namedViews;
		this.transitionTargets = transitionTargets;
	}

	@Override
	public final boolean onPreDraw() {
		// Unregistering first limits this to one frame.
		this.sceneRoot.getViewTreeObserver().removeOnPreDrawListener(this);
		if(this.transition != null) {
			this.transition.removeTarget(this.transitioningView);
		}
		View sharedElementsView = this.viewProvider.getSharedView();
		if (sharedElementsView != null) {
			if (!this.sharedElementNames.isEmpty()) {
				FragmentTransitionSupport.captureSharedViews(this.namedViews, sharedElementsView);
				// retainAll on the key set removes entries from namedViews itself, keeping only
				// views whose names appear as values in sharedElementNames.
				this.namedViews.keySet().retainAll(this.sharedElementNames.values());
				// Each entry maps a new name (key) to a current name (value). For example, "hero"
				// -> "img" gives the view named "img" the transition name "hero".
				Iterator sharedElemIter = this.sharedElementNames.entrySet().iterator();
				while(sharedElemIter.hasNext()) {
					Map.Entry sharedElementEntry = (Map.Entry)sharedElemIter.next();
					String exitViewName = (String)sharedElementEntry.getValue();
					View exitView = (View)this.namedViews.get(exitViewName);
					if (exitView != null) {
						exitView.setTransitionName((String)sharedElementEntry.getKey());
					}
				}
			}
			if (this.transition != null) {
				FragmentTransitionSupport.addSharedViews(this.transitionTargets, sharedElementsView);
				// Named views are taken out of the plain target list, and the transitioning view
				// is put back at the end.
				this.transitionTargets.removeAll(this.namedViews.values());
				this.transitionTargets.add(this.transitioningView);
				FragmentTransitionSupport.setTargets(this.transition, this.transitionTargets);
			}
		}
		return true;
	}
}
