/*
 * Transition epicenter callback that returns the same fixed rectangle whatever transition asks.
 */
package app.ui;

import android.graphics.Rect;
import android.transition.Transition;

final class EpicenterRectCallback extends Transition.EpicenterCallback {
	final Rect epicenter;
	EpicenterRectCallback(Rect rect) {
		this.epicenter = rect;
	}

	@Override
	public final Rect onGetEpicenter(Transition transition) {
		return this.epicenter;
	}
}
