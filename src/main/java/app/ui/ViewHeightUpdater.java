/*
 * One-shot global-layout callback that records the view's laid-out height on the owner, then sizes
 * the owner's bottom container to it or, if there is none, the graph view.
 */
package app.ui;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

final class ViewHeightUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
	private K5TestActivity owner;
	private final View view;
	
	ViewHeightUpdater(K5TestActivity owner, View view) {
		this.owner = owner;
		this.view = view;
	}
	
	@Override
	public final void onGlobalLayout() {
		// Removed first, so later layout passes, including those caused by the new layout params
		// below, don't run it again.
		view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		owner.expandedHeight = view.getHeight();
		// The container gets the height only when graphVisible is set. Otherwise it wraps
		// its content.
		if(owner.bottomLayout != null)
			owner.bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					owner.graphVisible ? owner.expandedHeight : LinearLayout.LayoutParams.WRAP_CONTENT,
					0f));
		else
		if(owner.graphView != null)
			owner.graphView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, owner.expandedHeight));
	}
}
