package app.ui;

// Завершает проверку; при допустимом коде и готовом помощнике помечает активити как готовую
final class DelayedCheckTask implements Runnable {
	
	private ProgressRunnable host;
	private final int checkCode;
	private final int row;
	
	DelayedCheckTask(ProgressRunnable parent, int checkCode, int row) {
		host = parent;
		this.checkCode = checkCode;
		this.row = row;
	}
	
	@Override public final void run() {
		// saveEnabled is set only for a valid code of a service that commits changes. The controls are enabled again in every case.
		if (KeyUtils.isValid(checkCode) && host.activity.serviceInfo.hasCommitChangesProc()) {
			host.activity.saveEnabled = true;
			host.activity.updateRow(row);
		}
		
		host.activity.setControlsDisabled(false);
	}
}
