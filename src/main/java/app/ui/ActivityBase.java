package app.ui;

import android.app.Activity;
import android.os.Handler;

/**
 * The plain activity base under BaseReportActivity.
 */
public class ActivityBase extends Activity {
	boolean active;
	boolean finishing;
	boolean flag;
	final Handler handler = new StateHandler(this);
	final Controller controller = new Controller();

	static final class Controller {
		final Delegate delegate = new Delegate();
	}

	/**
	 * Keeps the state flag and the dispatcher of this activity's state messages.
	 */
	static final class Delegate {
		final MessageDispatcher dispatcher = new MessageDispatcher();
		boolean flag;

		void setFlag(boolean flag) {
			this.flag = flag;
		}
	}
}
