package app.ui;

import android.view.View;

import java.util.Map;

/**
 * Shared-element state of a fragment transition: the named views of the entering fragment and
 * the view that the transition's epicenter follows.
 */
final class FragmentTransition {
	static final class Callback {
		View epicenterView;
	}

	/**
	 * Runs a step that was held back until the container's next draw.
	 */
	static void runDelayed(FragmentTransition transition, Callback callback, int id, Object step) {
		if (step instanceof Runnable)
			((Runnable) step).run();
	}

	static ArrayMap computeNamedViews(FragmentTransition transition, Callback callback, boolean reverse, SupportFragment fragment) {
		ArrayMap<String, View> namedViews = new ArrayMap<String, View>();
		View root = fragment.getView();
		if (root != null)
			FragmentTransitionSupport.captureSharedViews(namedViews, root);
		return namedViews;
	}

	/**
	 * The epicenter follows the first named view, if there is one.
	 */
	static void updateNames(FragmentTransition transition, Map namedViews, Callback callback) {
		if (!namedViews.isEmpty())
			callback.epicenterView = (View) namedViews.values().iterator().next();
	}

	static void clearState() {
	}
}
