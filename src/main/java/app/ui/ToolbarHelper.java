/*
 * Inflates a layout without a parent and puts a click listener on every descendant that has an id,
 * so each click reports its view id to the callback. show fades the panel in.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

/**
 * A panel inflated from a layout. Clicks on its views with an id go to the callback by view id.
 */
public class ToolbarHelper implements View.OnClickListener {

	public interface ToolbarCallback {
		void onViewClicked(int id);
	}

	public final View container;
	public ToolbarCallback callback;
	/** When false, build() hides the panel's header (the view with id label). */
	public boolean showHeader = true;

	public ToolbarHelper(Activity activity, int layoutId) {
		container = activity.getLayoutInflater().inflate(layoutId, null);
		// build runs here with showHeader still true; after changing showHeader, build must be
		// called again for the change to take effect.
		build();
	}

	/** Sends the clicks of the panel's views to the callback and applies showHeader. */
	public final void build() {
		listen(container);
		View header = container.findViewById(com.melnovo.R.id.label);
		if (header != null)
			header.setVisibility(showHeader ? View.VISIBLE : View.GONE);
	}

	private void listen(View view) {
		// The recursion reaches every nesting level; the root container never gets the listener,
		// even when it has an id.
		if (view.getId() != View.NO_ID && view != container)
			view.setOnClickListener(this);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				listen(((ViewGroup) view).getChildAt(i));
	}

	/** Shows the panel, fading it in. */
	public final void show() {
		// An already visible panel returns here without restarting the 200 ms fade.
		if (container.getVisibility() == View.VISIBLE)
			return;
		container.setVisibility(View.VISIBLE);
		AlphaAnimation fade = new AlphaAnimation(0, 1);
		fade.setDuration(200);
		container.startAnimation(fade);
	}

	@Override
	public final void onClick(View v) {
		if (callback != null)
			callback.onViewClicked(v.getId());
	}
}
