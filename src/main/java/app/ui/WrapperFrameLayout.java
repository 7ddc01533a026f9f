package app.ui;

import android.content.Context;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class WrapperFrameLayout extends FrameLayout {	
	/**
	 * Wraps a view in a new <code>WrapperFrameLayout</code> that takes over the view's layout params;
	 * the view itself is set to fill the wrapper.
	 * @param target
	 * view to wrap
	 * @return
	 * wrapping layout
	 */
	static WrapperFrameLayout wrapView(WrapperFrameLayout target) {
		WrapperFrameLayout wrapper = new WrapperFrameLayout(target.getContext());
		// The params are read before they are replaced below. If they are null, the wrapper keeps
		// its defaults.
		ViewGroup.LayoutParams viewLayoutParams = target.getLayoutParams();
		if (viewLayoutParams != null) {
			wrapper.setLayoutParams(viewLayoutParams);
		}
		target.setLayoutParams(new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// target must have no parent, or addView throws IllegalStateException.
		wrapper.addView(target);
		return wrapper;
	}
	
	public WrapperFrameLayout(Context context) {
		super(context);
	}

	// only this view's own state is saved and restored, not that of its children
	@Override
	protected final void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
		dispatchFreezeSelfOnly(container);
	}

	@Override
	protected final void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
		// Mirrors the save step so that children's state is not restored.
		dispatchThawSelfOnly(container);
	}

}
