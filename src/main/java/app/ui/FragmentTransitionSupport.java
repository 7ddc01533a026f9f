package app.ui;

import android.graphics.Rect;
import android.transition.Transition;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Map;

/**
 * Platform Transition calls of the fragment transition helpers. A transition is passed as Object.
 */
final class FragmentTransitionSupport {
	interface ViewProvider {
		View getSharedView();
	}

	/** Filled later; read by LazyEpicenterCallback. */
	static final class Holder {
		Object value;
	}

	static void excludeViews(Object transition, ArrayList views) {
		for (Object view : views)
			((Transition) transition).excludeTarget((View) view, true);
	}

	static void setEpicenterTarget(Object transition, View epicenterView, Map namedViews, ArrayList views) {
		if (epicenterView != null)
			((Transition) transition).setEpicenterCallback(new EpicenterRectCallback(getEpicenter(epicenterView)));
		views.addAll(namedViews.values());
	}

	/**
	 * Puts every view of the tree that has a transition name into the map, under that name.
	 */
	static void captureSharedViews(Map namedViews, View view) {
		if (view.getTransitionName() != null)
			namedViews.put(view.getTransitionName(), view);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				captureSharedViews(namedViews, group.getChildAt(i));
		}
	}

	static void addSharedViews(ArrayList views, View view) {
		Map<String, View> namedViews = new ArrayMap<String, View>();
		captureSharedViews(namedViews, view);
		views.addAll(namedViews.values());
	}

	static void setTargets(Transition transition, ArrayList views) {
		for (Object view : views)
			transition.addTarget((View) view);
	}

	static Rect getEpicenter(Object view) {
		View v = (View) view;
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		return new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
	}
}
