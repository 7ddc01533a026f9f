/*
 * Thin static wrappers over View's nested scrolling API that let callers enable it, start and stop
 * a nested scroll, and pass pre-scroll, scroll and fling distances to the parent. Each wrapper
 * returns the framework's own answer unchanged.
 */
package app.ui;

import android.view.View;
import android.widget.ScrollView;

/**
 * Static forms of View's nested scrolling calls, used by GraphView2 to share a drag with the
 * ScrollView around it.
 */
final class NestedScrollHelper {
	static void setNestedScrollingEnabled(View view, boolean enabled) {
		view.setNestedScrollingEnabled(enabled);
	}

	/**
	 * Lets the scroll view take part in nested scrolling with the views inside it.
	 */
	static void attach(ScrollView scrollView, boolean enabled) {
		scrollView.setNestedScrollingEnabled(enabled);
	}

	static boolean startNestedScroll(View view, int axes) {
		return view.startNestedScroll(axes);
	}

	static void stopNestedScroll(View view) {
		view.stopNestedScroll();
	}

	static boolean flingNested(View view, float velocityX, float velocityY) {
		// consumed is passed as false, so the parent is told the child did not use the fling
		// itself.
		return view.dispatchNestedFling(velocityX, velocityY, false);
	}

	static boolean preScroll(View view, int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return view.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	static boolean dispatchNestedScroll(View view, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		return view.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	/**
	 * Tells the nested scrolling parent that the view scrolled by dy.
	 */
	static boolean notifyScroll(View view, int dy, int[] offsetInWindow) {
		// The whole dy is reported as unconsumed, with nothing consumed, so the parent may take
		// all of it; for example, dy 30 offers the parent 30 pixels of vertical scroll.
		return view.dispatchNestedScroll(0, 0, 0, dy, offsetInWindow);
	}
}
