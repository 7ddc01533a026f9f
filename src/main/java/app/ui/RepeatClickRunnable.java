/*
 * Each run updates the button's step amount, clicks it, then posts the button's repeater after
 * repeatDelay milliseconds.
 */
package app.ui;

final class RepeatClickRunnable implements Runnable {
	private RepeatButton target;
	
	RepeatClickRunnable(RepeatButton target) {
		super();
		this.target = target;
	}
	
	@Override
	public final void run() {
		RepeatButton.updateStepAmount(target);
		target.performClick();
		target.postDelayed(target.repeater, target.repeatDelay);
	}
}
