/*
 * One-shot pre-draw listener on a container. At the next frame, before drawing, it unregisters
 * itself and hands its stored host, callback, id and data to FragmentTransition.runDelayed.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

final class DelayedTransitionPreDraw implements ViewTreeObserver.OnPreDrawListener {
    final FragmentTransition fragmentHost;
    final View container;
    final FragmentTransition.Callback callback;
    final int pendingId;
    final Object pendingData;

	DelayedTransitionPreDraw(FragmentTransition fragmentHost, ViewGroup container, FragmentTransition.Callback callback, int pendingId, Object pendingData) {
		this.fragmentHost = fragmentHost;
		this.container = container;
		this.callback = callback;
		this.pendingId = pendingId;
		this.pendingData = pendingData;
	}

	@Override
	public final boolean onPreDraw() {
		// Unregistering first means later frames never run the delayed step again.
		this.container.getViewTreeObserver().removeOnPreDrawListener(this);
		FragmentTransition.runDelayed(this.fragmentHost, this.callback, this.pendingId, this.pendingData);
		// Returning true lets the current frame go on and draw.
		return true;
	}
}
