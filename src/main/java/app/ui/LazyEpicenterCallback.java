/*
 * Epicenter callback that asks FragmentTransitionSupport.getEpicenter about the holder's value
 * once that value exists, then keeps returning the same rect.
 */
package app.ui;

import android.graphics.Rect;
import android.transition.Transition;

final class LazyEpicenterCallback extends Transition.EpicenterCallback {
    final FragmentTransitionSupport.Holder holder;
    private Rect cachedEpicenter;

	LazyEpicenterCallback(FragmentTransitionSupport.Holder holder) {
		this.holder = holder;
	}

	@Override
	public final Rect onGetEpicenter(Transition transition) {
		// While the holder is empty, or getEpicenter gives null, this returns null and tries again
		// on the next call.
		if (this.cachedEpicenter == null && this.holder.value != null) {
			this.cachedEpicenter = FragmentTransitionSupport.getEpicenter(this.holder.value);
		}
		return this.cachedEpicenter;
	}
}
