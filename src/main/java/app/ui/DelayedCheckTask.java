package app.ui;

// Завершает проверку; при допустимом коде и готовом помощнике помечает активити как готовую
final class DelayedCheckTask implements Runnable {
	
	private ProgressRunnable host;
	private final int checkCode;
	private final int extra;
	
	DelayedCheckTask(ProgressRunnable parent, int startCheckCode, int extraValue) {
		host = parent;
		checkCode = startCheckCode;
		extra = extraValue;
	}
	
	@Override public final void run() {
		// ready is set only for a valid code with a ready helper. finishCheck runs in every case.
		if (KeyUtils.isValid(checkCode) && host.activity.helper.isReady()) {
			host.activity.ready = true;
			ActivityHelper.handleCheck(host.activity, extra);
		}
		
		ActivityHelper.finishCheck(host.activity);
	}
}
