package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * One-shot hook: runs the delayed step with the saved id and data just before the container next
 * draws.
 */
final class DelayedTransitionPreDraw implements ViewTreeObserver.OnPreDrawListener {
    final FragmentTransition fragmentHost;
    final View container;
    final FragmentTransition.Callback callback;
    final int pendingId;
    final Object pendingData;

	DelayedTransitionPreDraw(FragmentTransition fragmentTransition, ViewGroup viewGroup, FragmentTransition.Callback callback, int id, Object obj) {
		this.fragmentHost = fragmentTransition;
		this.container = viewGroup;
		this.callback = callback;
		this.pendingId = id;
		this.pendingData = obj;
	}

	@Override
	public final boolean onPreDraw() {
		// Removed before running, so a later redraw cannot trigger it again.
		this.container.getViewTreeObserver().removeOnPreDrawListener(this);
		FragmentTransition.runDelayed(this.fragmentHost, this.callback, this.pendingId, this.pendingData);
		return true;
	}
}
