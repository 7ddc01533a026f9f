/*
 * Button that fires its click listener at once on touch-down and, if repeat is enabled, posts a
 * RepeatClickRunnable after initialDelay. The listener passed to setOnClickListener is only stored
 * here. It is installed on the base Button on ACTION_DOWN and cleared again on ACTION_UP or
 * ACTION_CANCEL. Both events also cancel the pending repeater and reset the step state.
 * updateStepAmount grows stepAmount the longer the press lasts.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public final class RepeatButton extends Button {

	static final double[] STEP_MULTIPLIERS = { 5.0D, 10.0D };

	int stepIndex;
	long stepIntervalNanos;
	private long initialDelay = 500L;
	long repeatDelay = 100L;
	RepeatClickRunnable repeater;

	public double stepAmount = 1.0D;
	double stepScale = 1.0D;

	long lastTickNanos;
	private View.OnClickListener clickListener;

	private boolean repeatEnabled;

	@Override
	public final void setOnClickListener(View.OnClickListener listener) {
		this.clickListener = listener;
	}

	public RepeatButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.repeater = new RepeatClickRunnable(this);
	}

	public RepeatButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public RepeatButton(Context context) {
		this(context, null);
	}

	// Grows the step amount (5, 10, 50, 100, ...) once the current interval has elapsed
	static void updateStepAmount(RepeatButton button) {
		// The first growth comes 3 s after touch-down, because ACTION_DOWN sets a 3 s interval;
		// each later growth waits 1 s.
		if (System.nanoTime() - button.lastTickNanos > button.stepIntervalNanos) {
			button.lastTickNanos = System.nanoTime();
			// Wrapping at index 2 multiplies the scale by 10: after 5 and 10 at scale 1, the next
			// call gives 5 * 10 = 50.
			if (button.stepIndex >= 2) {
				button.stepIndex = 0;
				button.stepScale *= 10.0D;
			}
			button.stepAmount = STEP_MULTIPLIERS[button.stepIndex] * button.stepScale;
			button.stepIndex++;
			button.stepIntervalNanos = 1000000000L;
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			// The stored listener must be installed before performClick below, which fires it for
			// the press itself.
			super.setOnClickListener(this.clickListener);
			removeCallbacks(this.repeater);
			this.stepIndex = 0;
			this.stepAmount = 1.0D;
			this.stepScale = 1.0D;
			this.stepIntervalNanos = 3000000000L;
			this.lastTickNanos = System.nanoTime();
			// Clicks once immediately on touch-down, before any repeat is scheduled.
			performClick();
			if (this.repeatEnabled) {
				postDelayed(this.repeater, this.initialDelay);
			}
		} else if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
			removeCallbacks(this.repeater);
			this.stepIndex = 0;
			this.stepAmount = 1.0D;
			this.stepScale = 1.0D;
			this.stepIntervalNanos = 3000000000L;
			this.lastTickNanos = System.nanoTime();
			// Clearing the listener before super.onTouchEvent stops the base Button's own click on
			// release from firing it a second time.
			super.setOnClickListener(null);
		}
		return super.onTouchEvent(event);
	}

	public final void setRepeatEnabled(boolean enabled) {
		this.repeatEnabled = enabled;
	}
}
