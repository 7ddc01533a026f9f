package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import com.melnovo.MelnovoApplication;
import com.melnovo.MyProgressDialog;
import com.melnovo.NameValueBox;

import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * Base of the app's screens. While resumed it is the application's current activity, on which the
 * native thread runs its UI work; it creates the engine's dialogs by id and hands their results
 * back.
 */
public class BaseActivity extends BaseReportActivity
		implements ChoiceCallback.Callback, ChoiceCallback.Listener, AbstractDialogHost.ButtonClickListener {

	/** Receives onActivityResult, for the waiter or chooser that started an activity. */
	public interface ActivityResultListener {
		void onActivityResult(BaseActivity activity, int requestCode, int resultCode, Intent data);
	}

	public interface ServiceLauncherListener extends ActivityResultListener {
	}

	/**
	 * A dialog to show by id, with what it shows (payload) and who hears its buttons.
	 */
	public static final class DialogRequest {
		public int dialogId;
		public Object payload;
		public AbstractDialogHost.ButtonClickListener clickListener;

		public DialogRequest(byte unused) {
		}
	}

	/** Kept across a configuration change by saveState(). */
	static final class RetainedState {
		HashMap<Integer, DialogRequest> requests;
		ActivityResultListener listener;
		ChoiceCallback choiceCallback;
		ChoiceCallback.Callback resultCallback;
	}

	/** Whether the action bar's home button acts as back. */
	public boolean backOnHome;
	/** Whether adapter settings may be changed (the engine sets it; Settings reads it). */
	public boolean adapterSettingsEnabled;
	public ActivityResultListener mActivityResultListener;
	public ChoiceCallback choiceCallback;
	public ChoiceCallback.Callback resultCallback;

	private HashMap<Integer, DialogRequest> requests = new HashMap<Integer, DialogRequest>();
	private final IdentityHashMap<DialogInterface, Integer> shownIds = new IdentityHashMap<DialogInterface, Integer>();
	private MyProgressDialog progressDialog;

	public final MelnovoApplication getScanApp() {
		return (MelnovoApplication) getApplication();
	}

	public final boolean isReady() {
		return isResumed() && !isFinishing();
	}

	/** Runs the task on the native thread, which serves posted work while it waits. */
	public final void runInBackground(Runnable task) {
		getScanApp().nativeThread.post(task);
	}

	public final void showDialog(DialogRequest request) {
		requests.put(request.dialogId, request);
		showDialog(request.dialogId);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final DialogRequest request = requests.get(id);
		Dialog dialog;
		switch (id) {
		case 0xD0001:
			dialog = DialogFactory.createDialog(this, (DialogFactory.DialogRequest) request.payload, this);
			break;
		case 0xD0002:
			dialog = progressDialog = MyProgressDialog.create(this, (MyProgressDialog.DialogState) request.payload);
			break;
		case 0xD0003:
			dialog = NameValueBox.createDialog(this, (NameValueBox.FieldSpec) request.payload, this);
			break;
		default:
			if (id >= 987702 && id <= 987711 && choiceCallback != null)
				return choiceCallback.createDialog(id);
			return super.onCreateDialog(id);
		}
		shownIds.put(dialog, id);
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The buttons and lists exist once the dialog is created (a no-op where showDialog created it).
		dialog.create();
		if (id == 0xD0003)
			NameValueBox.bindOkButton(dialog, (NameValueBox.FieldSpec) requests.get(id).payload, this);
		else if (id >= 987702 && id <= 987711)
			ChoiceCallback.prepareDialog(id, dialog);
	}

	/**
	 * A button or cancel of an engine dialog: the dialog goes, and the answer reaches the request's
	 * listener, or else the waiting holder.
	 */
	@Override
	public final void onButtonClick(DialogInterface dialog, Object context, int which, int flags) {
		ResultHolder holder = (ResultHolder) context;
		Integer id = shownIds.remove(dialog);
		DialogRequest request = id != null ? requests.remove(id) : null;
		if (id != null)
			removeDialog(id);
		if (request != null && request.clickListener != null) {
			request.clickListener.onButtonClick(dialog, holder, which, flags);
		} else if (holder != null) {
			synchronized (holder) {
				holder.choice = which;
				holder.ready = true;
				holder.notifyAll();
			}
		}
	}

	/** Takes a progress update from the native thread without blocking it. */
	public final void updateProgressDialog(int dialogId, String message, int progress, int max) {
		final MyProgressDialog dialog = progressDialog;
		if (dialog == null) {
			final MyProgressDialog.DialogState state = new MyProgressDialog.DialogState();
			state.flags = dialogId;
			state.nativeHandle = dialogId;
			state.message = message;
			state.progress = progress;
			state.max = max;
			runOnUiThread(new Runnable() {
				public void run() {
					DialogRequest request = new DialogRequest((byte) 0);
					request.dialogId = 0xD0002;
					request.payload = state;
					showDialog(request);
					// A bar takes its progress only once shown.
					progressDialog.refresh();
				}
			});
			return;
		}
		synchronized (dialog.state) {
			dialog.state.message = message;
			dialog.state.progress = progress;
			dialog.state.max = max;
			if (!dialog.state.dirty) {
				dialog.state.dirty = true;
				dialog.handler.post(dialog.controller);
			}
		}
	}

	/** Ends the progress dialog. */
	public final void endProgressDialog() {
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = null;
		removeDialog(0xD0002);
	}

	/** Wait cursor: the action bar's progress. */
	public final void beginProgress() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			setProgressBarIndeterminateVisibility(true);
		else if (getActionBar() != null)
			getActionBar().setDisplayShowCustomEnabled(true);
	}

	public final void endProgress() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			setProgressBarIndeterminateVisibility(false);
		else if (getActionBar() != null)
			getActionBar().setDisplayShowCustomEnabled(false);
	}

	@Override
	public void onDismissed() {
	}

	/** The adapter choice ended: the callback is handed the result and both are cleared. */
	@Override
	public final void onFinished(ChoiceCallback choice, int result) {
		ChoiceCallback.Callback callback = resultCallback;
		choiceCallback = null;
		resultCallback = null;
		if (callback != null)
			callback.onFinished(choice, result);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (choiceCallback != null)
			choiceCallback.onPermissionsResult(grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ActivityResultListener listener = mActivityResultListener;
		if (listener != null)
			listener.onActivityResult(this, requestCode, resultCode, data);
		// A service screen has ended: the native thread, pumping while it ran, goes on.
		if (listener instanceof ActivityResultWaiter)
			signal(getScanApp().pendingResult);
	}

	/** Lets one pumpUntilDone on the holder return. */
	public static void signal(ResultHolder holder) {
		synchronized (holder) {
			holder.signalCount++;
		}
	}

	public boolean canFinish() {
		return true;
	}

	public final void finishWithResult(int resultCode) {
		setResult(resultCode);
		finish();
	}

	@Override
	public void onBackPressed() {
		if (canFinish())
			super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && backOnHome) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public Object saveState() {
		RetainedState state = new RetainedState();
		state.requests = requests;
		state.listener = mActivityResultListener;
		state.choiceCallback = choiceCallback;
		state.resultCallback = resultCallback;
		return state;
	}

	/** Whatever saveState() gave before this activity was recreated, or null. */
	public Object restoreState() {
		return getLastNonConfigurationInstance();
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		return saveState();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Object own = getLastNonConfigurationInstance();
		// A subclass nests this class's part; its restoreState() returns that part.
		if (own != null && !(own instanceof RetainedState))
			own = restoreState();
		if (own instanceof RetainedState) {
			RetainedState state = (RetainedState) own;
			requests = state.requests;
			mActivityResultListener = state.listener;
			choiceCallback = state.choiceCallback;
			resultCallback = state.resultCallback;
			if (choiceCallback != null) {
				choiceCallback.activity = this;
				choiceCallback.host = this;
			}
		}
		super.onCreate(savedInstanceState);
	}

	/** While resumed this is the current activity; threads waiting for one are woken. */
	@Override
	protected void onResume() {
		super.onResume();
		MelnovoApplication app = getScanApp();
		synchronized (app.lock) {
			app.currentActivity = this;
			app.lock.notifyAll();
		}
		getWindow().getDecorView().post(new DeferredRunnable(this));
	}

	@Override
	protected void onPause() {
		MelnovoApplication app = getScanApp();
		synchronized (app.lock) {
			if (app.currentActivity == this)
				app.currentActivity = null;
		}
		super.onPause();
	}

	/** Shows a progress state that arrived while no activity was current. */
	static void showHeldProgress(BaseActivity activity) {
		MelnovoApplication app = activity.getScanApp();
		MelnovoApplication.ProgressState held;
		synchronized (app.lock) {
			held = app.progressState;
			if (held == null || !held.visible || app.currentActivity != activity)
				return;
			held.visible = false;
			activity.updateProgressDialog(held.dialogId | (held.cancellable ? 0 : 0x08),
					held.message, held.progress, held.max);
		}
	}
}
