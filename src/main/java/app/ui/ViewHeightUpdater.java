package app.ui;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

/**
 * Reads the view's height once, after its first layout, and sizes the scroll container, or else
 * the footer, to it.
 */
final class ViewHeightUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
	private SettingsDialog owner;
	private final View view;
	
	ViewHeightUpdater(SettingsDialog owner, View view) {
		this.owner = owner;
		this.view = view;
	}
	
	@Override
	public final void onGlobalLayout() {
		// Removed first, so the layout caused by setLayoutParams does not run this again.
		view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		owner.contentHeight = view.getHeight();
		// The container gets the height only when matchContentHeight is set. Otherwise it wraps
		// its content.
		if(owner.scrollContainer != null)
			owner.scrollContainer.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					owner.matchContentHeight ? owner.contentHeight : LinearLayout.LayoutParams.WRAP_CONTENT,
					0f));
		else
		if(owner.footerView != null)
			owner.footerView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, owner.contentHeight));
	}
}
