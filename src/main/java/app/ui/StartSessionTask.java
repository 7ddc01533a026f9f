/*
 * Creates a ChoiceCallback for the application's exec activity and wires that activity into it,
 * along with a DialogResultCallback that holds the shared result. It then calls requestPermissions
 * to start the choice. Running it while an earlier choice callback is still set throws an
 * exception.
 */
package app.ui;

import com.melnovo.MelnovoApplication;

/**
 * Installs a new choice callback on the application's activity and starts it.
 * 
 */
public final class StartSessionTask implements Runnable {

	private MelnovoApplication app;
	private final boolean autoStart;
	private final ResultHolder result;

	public StartSessionTask(MelnovoApplication application, boolean autoStart, ResultHolder result) {
		this.app = application;
		this.autoStart = autoStart;
		this.result = result;
	}


	@Override
	public final void run() {
		BaseActivity exec = MelnovoApplication.getExecActivity(this.app);
		DialogResultCallback callback = new DialogResultCallback(this, this.result);

		// A non-null callback means a session is already active, and the exception is thrown
		// before anything is changed.
		if (exec.choiceCallback != null) {
			throw new IllegalStateException();
		}
		exec.choiceCallback = new ChoiceCallback();
		exec.resultCallback = callback;
		exec.choiceCallback.callback = exec;
		exec.choiceCallback.host = exec;
		ChoiceCallback choice = exec.choiceCallback;
		choice.activity = exec;
		choice.autoStart = this.autoStart;
		choice.forceReset = false;
		choice.requestPermissions();
	}
}
