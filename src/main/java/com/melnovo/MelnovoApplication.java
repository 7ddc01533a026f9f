/*
 * Serves as the Android application object that links a native engine to the screen. Native code
 * calls the nativeCb_ methods. Each one that needs the UI wraps its work in a Runnable, runs it on
 * the current activity's UI thread through execOnCurrentActivityUIThread, and then blocks on a
 * ResultHolder until the UI reports back. Activities are published in currentActivity under lock,
 * so callbacks wait while no activity is shown, and progress updates are parked in progressState
 * meanwhile. Preferences drive both the locale, which is rebroadcast to LocaleListeners, and
 * PowerSettings, whose changes reach native through jniOnPreferenceChange.
 */
package com.melnovo;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

import com.melnovo.report.Report;
import com.melnovo.sm2lib.AndroidBth0;
import com.melnovo.sm2lib.AndroidUsb1;
import com.melnovo.sm2lib.AndroidWifi0;

import app.ui.ResolverLoader;
import app.ui.UiUtils;
import app.ui.BaseActivity;
import app.ui.AppState;
import app.ui.KeyUtils;
import app.ui.UiThreadRunner;
import app.ui.ServiceReporter;
import app.ui.ResultHolder;
import app.ui.ReportTask;
import app.ui.NameValueBoxTask;
import app.ui.StartSessionTask;
import app.ui.PowerSettings;
import app.ui.ShutdownTask;
import app.ui.ProgressTask;
import app.ui.EndProgressRunnable;
import app.ui.MessageBoxRunnable;
import app.ui.EndWaitCursorRunnable;
import app.ui.ReflectiveLoader;
import app.ui.ActivityResultWaiter;
import app.ui.FileChooserTask;
import app.ui.AppFlagSetter;
import app.ui.MenuUpdateTask;
import app.ui.BeginWaitCursorRunnable;
import app.ui.MenuStateUpdater;
import app.ui.MenuItemSelectTask;
import app.ui.SettingsActivity;

public class MelnovoApplication extends Application implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		NativeThread.Callback {

	// native libraries
	static {
		// Runs once at class initialisation, so these libraries are loaded before any native
		// method declared here can be called.
		System.loadLibrary("com.melnovo.sm2lib");
		System.loadLibrary("com.melnovo.plxlib");
		System.loadLibrary("com.melnovo.hklib");
		System.loadLibrary("com.melnovo.smandroid");
	}

	private native void jniOnMenuItemSelected(long menuRef, int itemId);

	private native void jniOnCreate();

	private native void jniOnTerminate();

	private native void jniOnPreferenceChange();

	/**
	 * Hands the entered number and text back to native, along with the two handles that native
	 * passed into nativeCb_nameValueBox.
	 */
	native void jniNameValueBoxResultCallBack(long callbackHandle, long lookupHandle,
			double value, String text);
	
	/**
	 * Monitor guarding currentActivity and progressState. execOnCurrentActivityUIThread waits on
	 * it while no activity is set, so whatever sets currentActivity must notify it before a
	 * waiting callback can go on.
	 */
	public Object lock = new Object();

	public NativeThread nativeThread;
	public Locale mLocale;

	public BaseActivity currentActivity;
	/**
	 * Native handle of the menu on screen; nativeCb_doMenuActivityCheckQuickSettings saves and
	 * restores it, so a nested menu hands its caller's value back on return.
	 */
	private long currentMenuItem = 0;
	/**
	 * Set by setMenuReady; the next menu shown consumes it and clears the cancel state of
	 * pendingResult.
	 */
	private boolean menuReady;

	private PowerSettings preferenceHelper;
	private AppState appState;

	private static final short[] encodedTable = { 67, -3, -11, 63, -2607, -2178,
			-2607, 2607 };
	private static int decodeSeed = 35;

	/**
	 * Builds a string of 2 * lengthIndex + 3 chars. The first char is 111 - 3 * shift, and each
	 * later one adds the next encodedTable entry plus 2542, reading from index 2 * tableIndex + 4.
	 * With lengthIndex 0 the result has 3 chars: tableIndex 0 reads entries 4 and 5, and
	 * tableIndex 1 reads entries 6 and 7.
	 */
	private static String decodeString(short lengthIndex, short tableIndex, byte shift) {
		short t[] = encodedTable;
		int len = 2 * lengthIndex + 3;
		int ci = 0;
		int s = 111 - shift * 3;
		int ti = 2 * tableIndex + 4;
		char buf[] = new char[len];
		int last = len - 1;
		if (t == null) {
			s = s + last + 2542;
			ti++;
		}
		while (true) {
			buf[ci] = (char) s;
			if (ci == last)
				return (new String(buf));
			ci++;
			s = s + t[ti] + 2542;
			ti++;
		}
	}

	public static BaseActivity getCurrentActivity(MelnovoApplication application) {
		return application.currentActivity;
	}

	public static BaseActivity getExecActivity(MelnovoApplication application) {
		return application.execActivity;
	}

	public static void clearNativeThread(MelnovoApplication application) {
		application.nativeThread = null;
	}

	public static ResultHolder getPendingResult(MelnovoApplication application) {
		return application.pendingResult;
	}

	public static long getCurrentMenuItem(MelnovoApplication application) {
		return application.currentMenuItem;
	}

	public static void setMenuReady(MelnovoApplication application) {
		application.menuReady = true;
	}

	/**
	 * Calls native on the caller's own thread, unlike postMenuItemSelected, which hands the same
	 * call to the native thread.
	 */
	public static void selectMenuItem(MelnovoApplication application,
			long menuPtr, int itemIndex) {
		application.jniOnMenuItemSelected(menuPtr, itemIndex);
	}

	public static void postMenuItemSelected(MelnovoApplication application,
			long menuPtr, int itemIndex) {
		application.nativeThread.post(new MenuItemSelectTask(application,
				menuPtr, itemIndex));
	}

	/**
	 * Implemented by classes that want to be told when the application locale
	 * changes. The application keeps a list of these listeners.
	 */
	public interface LocaleListener {

		/**
		 * Called on each registered listener after the application locale has
		 * changed, so that localized resources can be updated.
		 */
		void onLocaleChanged();

	};

	/**
	 * Called in list order by updateLocale only when the locale really changes; null entries are
	 * skipped.
	 */
	public ArrayList<LocaleListener> localeListeners = new ArrayList<LocaleListener>();

	/**
	 * Blocks the calling thread until runnable has run on an activity's UI thread. It waits on
	 * lock while no activity is set, posts a UiThreadRunner while still holding lock so
	 * currentActivity cannot change between the read and the post, then waits on r until choice is
	 * nonzero. Any choice other than 1 repeats the whole attempt.
	 */
	public final void execOnCurrentActivityUIThread(Runnable runnable) {
		ResultHolder r = new ResultHolder();
		while (true) {
			// Reset on each attempt so the wait below blocks until this attempt's runner reports.
			r.choice = 0;
			synchronized (lock) {
				while (currentActivity == null) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				execActivity = currentActivity;
				execActivity.runOnUiThread(new UiThreadRunner(this, runnable, r));
			}
			// The UiThreadRunner must set r.choice and notify r, or this caller waits forever.
			synchronized (r) { // for result
				while (r.choice == 0) {
					try {
						r.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			}
			execActivity = null;
			// retry until the result is 1
			if (r.choice != 1)
				continue;
			break;
		}
	}

	public BaseActivity execActivity;

	/**
	 * Runs one native menu to completion and always returns true. A menu flagged auto-select with
	 * exactly one item is selected at once, with no UI. Otherwise the menu goes to the UI, quick
	 * settings are optionally shown, and pumpUntilDone services native work until pendingResult
	 * ends the wait.
	 */
	public boolean nativeCb_doMenuActivityCheckQuickSettings(
			long menuPtr, boolean checkQuickSettings) {
		long callerMenuItem = currentMenuItem;
		if (MenuView.jniIsAutoSelectSingleItem(menuPtr) &&
				MenuView.jniGetItemCount(menuPtr) == 1) {
			currentMenuItem = menuPtr;
			jniOnMenuItemSelected(menuPtr, 0);
		} else {
			// After a Stop has unwound every level, the next menu shown starts a fresh wait.
			if (menuReady) {
				pendingResult.cancelled = false;
				pendingResult.signalCount = 0;
				menuReady = false;
			}
			execOnCurrentActivityUIThread(new MenuUpdateTask(this, menuPtr));
			if (checkQuickSettings)
				nativeCb_doQuickSettings(false);
			nativeThread.pumpUntilDone(pendingResult);
			// MenuStateUpdater is skipped only when the wait was cancelled and a Stop has set
			// menuReady again.
			if (!pendingResult.cancelled || !menuReady) {
				execOnCurrentActivityUIThread(new MenuStateUpdater(this));
			}
		}
		currentMenuItem = callerMenuItem;
		return true;
	}

	public void nativeCb_beginWaitCursor() {
		execOnCurrentActivityUIThread(new BeginWaitCursorRunnable(this));
	}

	public void nativeCb_endWaitCursor() {
		execOnCurrentActivityUIThread(new EndWaitCursorRunnable(this));
	}

	public int nativeCb_messageBox(long caption, int iconFlags,
			int buttonFlags) {
		return messageBox(caption, 0, iconFlags, buttonFlags);
	}

	/**
	 * Reposts the box every 500 ms until res.result shows the UI took it, then waits for
	 * res.ready, meaning the user answered, and returns res.choice. Callers pass either a caption
	 * reference with messageResId 0, or caption 0 with a resource id.
	 */
	private int messageBox(long caption, int messageResId, int iconFlags,
			int buttonFlags) {
		ResultHolder res = new ResultHolder();
		do {
			MessageBoxRunnable box = new MessageBoxRunnable(this, res,
					caption, iconFlags, buttonFlags);
			box.messageResId = messageResId;
			execOnCurrentActivityUIThread(box);
			if (!res.result) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		} while (!res.result);
		synchronized (res) {
			while (!res.ready) {
				try {
					res.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
		return res.choice;
	}
	
	/**
	 * Shows a box for a status code and discards the button choice.
	 */
	public void nativeCb_messageBoxForStatus(int status) {
		int iconFlags = KeyUtils.statusToMessageType(status);
		messageBox(0, KeyUtils.getResourceId(status), iconFlags, 0);
	}
	
	public void nativeCb_beginProgressDialog(int dialogId, 
			long progressCaptionLcRef, long initialLcRef, 
			int minimumValue, int maximumValue, long timeCaptionLcRef) {
		execOnCurrentActivityUIThread(new ProgressTask(this, dialogId,
				progressCaptionLcRef, initialLcRef, minimumValue, 
				maximumValue, timeCaptionLcRef));
	}
	
	public void nativeCb_endProgressDialog() {
		execOnCurrentActivityUIThread(new EndProgressRunnable(this));
	}

	/**
	 * Last progress update received while no activity was shown, kept so a resuming activity can
	 * show it.
	 */
	public final class ProgressState {
		public boolean visible;
		public int dialogId;
		public String message;
		public int progress;
		public int max;
		public boolean cancellable;

		private ProgressState() {
		}
	}

	public ProgressState progressState;

	public void nativeCb_progressDialog_SetState(
			int dialogId,
			long nextCaptionLcRef,
			int nextValue,
			int nextMaximum,
			boolean cancellable) {
		synchronized (lock) {
			// Localised before branching, so the same text serves a live dialog or the parked
			// state.
			String message = LcString.getLocalized(nextCaptionLcRef);
			if (currentActivity != null) {
				currentActivity.updateProgressDialog(dialogId, message, nextValue, nextMaximum);
			} else {
				// hold it here until the next activity resumes!
				if (progressState == null) {
					// Created once and then overwritten in place by later updates.
					progressState = new ProgressState();
				}
				progressState.visible = true;
				progressState.dialogId = dialogId;
				progressState.message = message;
				progressState.progress = nextValue;
				progressState.max = nextMaximum;
				progressState.cancellable = cancellable;
			}
		}
	}

	public int nativeCb_service(long info) throws Throwable {
		int result;
		if (Thread.currentThread() != nativeThread)
			throw new IllegalStateException();
		ServiceInfo si = new ServiceInfo(info);
		ActivityResultWaiter w = null;
		try {
			Class<?> aClass = ReflectiveLoader.loadClass(decodeString(
					(short) 0, (short) 1, (byte) 0));
			Method aMethod = aClass.getMethod("\u0971",
					new Class[] { ServiceInfo.class });
			w = (ActivityResultWaiter) aMethod.invoke(null,
					new Object[] { si });
		} catch (Throwable e) {
			// Rethrows the cause so native sees the invoked method's own exception rather than the
			// reflection wrapper.
			throw e.getCause();
		}
		// Returns 1 when no waiter is produced. A code that KeyUtils.isSuccess does not flag is
		// returned directly, without any UI.
		if (w == null) {
			return 1;
		}

		result = w.getServiceCode(si);
		if (!KeyUtils.isSuccess(result)) {
			return result;
		}
		execOnCurrentActivityUIThread(new ServiceReporter(this, w, si));
		ResultHolder res = new ResultHolder();
		do {
			nativeThread.pumpUntilDone(pendingResult);
			execOnCurrentActivityUIThread(new ReportTask(this, res, w));
		} while (!res.result);
		result = w.getRequestCode();
		w.onServiceSelected(si);
		return result;
	}

	/**
	 * Shared by the menu and service loops as the end condition for pumpUntilDone; a menu shown
	 * after setMenuReady resets it.
	 */
	public ResultHolder pendingResult = new ResultHolder();

	/**
	 * Packs every argument into a FieldSpec and reposts the box every 500 ms until the UI accepts
	 * it. It then waits for the user's answer in res.choice.
	 */
	public int nativeCb_nameValueBox(int type, long titleRef, long okRef,
			int maxLength, double value, double lower, double upper, double step,
			int digits, String defaultText, long unitRef, long reference, long displayName,
			int repeatOnInvalidFlag) {
		int result;
		ResultHolder res = new ResultHolder();
		NameValueBox.FieldSpec fs = new NameValueBox.FieldSpec();
		fs.resultHolder = res;
		fs.type = type;
		fs.titleRef = titleRef;
		fs.okRef = okRef;
		fs.maxLength = maxLength;
		fs.value = value;
		fs.rangeMin = lower;
		fs.rangeMax = upper;
		fs.stepSize = step;
		fs.decimals = digits;
		fs.defaultText = defaultText;
		fs.unitRef = unitRef;
		fs.callbackHandle = reference;
		fs.lookupHandle = displayName;
		fs.itemCount = repeatOnInvalidFlag;
		do {
			execOnCurrentActivityUIThread(new NameValueBoxTask(this, res, fs));
			if (!res.result) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		} while (!res.result);
		synchronized (res) {
			while (!res.ready) {
				try {
					res.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		result = res.choice;
		// The entered number and text go back to native only when KeyUtils.isSuccess(result) is
		// true.
		if (KeyUtils.isSuccess(result)) {
			jniNameValueBoxResultCallBack(fs.callbackHandle, fs.lookupHandle,
					fs.numberValue, fs.text);
		}
		return result;
	}

	/**
	 * Maps the session dialog's choice to a status: 0 stays 0, and any other choice, for example
	 * 3, becomes 10.
	 */
	public int nativeCb_doQuickSettings(boolean incognito) {
		int result;
		ResultHolder res = new ResultHolder();
		execOnCurrentActivityUIThread(new StartSessionTask(this, incognito,
				res));
		synchronized (res) {
			while (!res.ready) {
				try {
					res.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}

		if (res.choice == 0) {
			result = 0;
		} else {
			result = 10;
		}
		res.choice = result;
		return result;
	}

	public void nativeCb_setAdapterSettingsEnabled(boolean enable) {
		execOnCurrentActivityUIThread(new AppFlagSetter(this, enable));
	}

	/**
	 * Reads from PowerSettings, which is loaded in onCreate and reloaded on every preference
	 * change.
	 */
	public boolean nativeCb_getPreferenceBool(int key) {
		return preferenceHelper.getBoolean(key);
	}

	public int nativeCb_getPreferenceUlong(int id) {
		return preferenceHelper.getInt(id);
	}

	public long nativeCb_getPreferenceLongLong(int key) {
		return preferenceHelper.getLong(key);
	}

	/**
	 * Always reports that the radio was not turned on.
	 */
	public boolean nativeCb_requestBluetoothRadioOn() {
		return false;
	}

	public int nativeCb_loadUUID64Value_int32(long key, int defaultValue) {
		// Builds one preference key per native key, for example key 42 becomes
		// "uuid64_int32_dec_42" and key -7 becomes "uuid64_int32_dec_-7".
		final String keyString = "uuid64_int32_dec_" + String.valueOf(key);
		SharedPreferences defaultSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		return defaultSharedPreferences.getInt(keyString, defaultValue);
	}

	public void nativeCb_saveUUID64Value_int32(long key, int value) {
		final String keyString = "uuid64_int32_dec_" + String.valueOf(key);
		SharedPreferences defaultSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = defaultSharedPreferences.edit();
		if (editor != null) {
			editor.putInt(keyString, value);
			// apply writes to disk in the background but updates memory at once, so an immediate
			// load returns the new value.
			editor.apply();
		}
	}

	public static long nativeCb_setServiceObject(long serviceRef, int index,
			int type) throws Throwable {
		long result;
		try {
			Class<?> aClass = ReflectiveLoader.loadClass(decodeString(
					(short) 0, (short) 1, (byte) 0));
			Method aMethod = aClass
					.getMethod("\u02ca", 
							 new Class[] { long.class, int.class, int.class });
			result = (Long) aMethod.invoke(null, new Object[] { serviceRef,
					index, type });
		} catch (Throwable e) {
			throw e.getCause();
		}
		return result;
	}

	public int nativeCb_resolverCall(int func, byte[] data) throws Throwable {
		int result;
		try {
			Class<?> aClass = ResolverLoader.loadClass(decodeString((short) 0,
					(short) 0, (byte) 0));
			Method aMethod =
					aClass.getMethod("\u02ce",
							new Class[] { int.class, new byte[] {}.getClass() });
			result = (Integer) aMethod.invoke(null, new Object[] { func, data });
		} catch (Throwable e) {
			throw e.getCause();
		}
		return result;
	}

	/**
	 * Blocks until FileChooserTask marks res ready and returns the name it stored in res.text.
	 */
	public String nativeCb_getFileName(boolean saveOrOpen, int directoryKind,
			String extensionsFilter, String initialFilename,
			String defaultExtension) {
		ResultHolder res = new ResultHolder();
		execOnCurrentActivityUIThread(new FileChooserTask(this, saveOrOpen,
				directoryKind, extensionsFilter, defaultExtension,
				initialFilename, res));
		synchronized (res) {
			while (!res.ready) {
				try {
					res.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return res.text;
	}

	public String nativeCb_getTempFileName() {
		String filename = null;
		File tmpDir = this.getCacheDir();
		try {
			// The file is created and then deleted, so the returned path comes from a name
			// createTempFile chose inside the cache directory. Nothing exists at that path on
			// return. On IOException the result is null.
			File tmpFile = File.createTempFile("tmpnapi", null, tmpDir);
			tmpFile.delete();
			filename = tmpFile.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return filename;
	}

	// update locale
	private void updateLocale() {
		// the language follows the system default if "default" is selected;
		// the country code is always the default one
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String tag = sharedPrefs.getString(
				"PREFERENCE_KEY_LOCALE_LANGUAGE_ID_STRING",
				"default");

		// The country always comes from the JVM default, for example a preference of "de" on an
		// en_US device gives de_US.
		String country = Locale.getDefault().getCountry();

		if (tag.equals("default")) {
			tag = UiUtils.getSystemLocale().getLanguage();
		}

		Locale newLocale = new Locale(tag, country);
		// Relies on onCreate having set mLocale before the first call.
		if (!mLocale.equals(newLocale)) {
			mLocale = newLocale;

			LcString.setDefaultLocale(mLocale);

			UiUtils.setLocale(this, mLocale);

			// dispatch the locale change event
			for (LocaleListener localeListener : localeListeners) {
				if (localeListener != null) {
					localeListener.onLocaleChanged();
				}
			}
		}

	}

	@Override
	public final void onNativeThreadExit() {
		// Set before ShutdownTask is posted, so the task sees it.
		engineEnded = true;
		execOnCurrentActivityUIThread(new ShutdownTask(this));
	}

	/** Set when the engine's loop has ended; ShutdownTask then releases what follows. */
	public boolean engineEnded;

	/** The adapter links and reports, from start until ShutdownTask. */
	public void registerEngineParts() {
		AndroidBth0.register(this);
		AndroidUsb1.register(this);
		Report.init(this);
	}

	/**
	 * Called when preferences changed, keep current locale setting according to
	 * melnovo preferences
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// A null key is also treated as a possible locale change.
		if (key == null
				|| key.equals("PREFERENCE_KEY_LOCALE_LANGUAGE_ID_STRING")) {
			updateLocale();
		}
		// Native is told only when loadPreferences reports that a value it tracks changed.
		if (preferenceHelper.loadPreferences(sharedPreferences, key)) {
			jniOnPreferenceChange();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateLocale();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Seeds mLocale so the comparison in updateLocale has a value to test against.
		mLocale = Locale.getDefault();
		LcString.setDefaultLocale(mLocale);
		updateLocale();

		// initialise default settings if it is the first time the program
		// run only
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		SharedPreferences defaultSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Loaded with a null key, so every value is read before any callback can ask for one.
		preferenceHelper = new PowerSettings();
		preferenceHelper.loadPreferences(defaultSharedPreferences, null);
		appState = new AppState();
		// Registered only after preferenceHelper exists, because onSharedPreferenceChanged uses
		// it.
		defaultSharedPreferences.registerOnSharedPreferenceChangeListener(this);
		SettingsActivity.initDefaultDirectories(this);
		AndroidWifi0.init(this);
		registerEngineParts();
		// Called last, after preferences, directories and adapters that native may call back into
		// are set up.
		jniOnCreate();

	}

	@Override
	public void onTerminate() {
		// Unregistered first, so no change callback reaches jniOnPreferenceChange during or after
		// jniOnTerminate.
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		jniOnTerminate();
		preferenceHelper = null;
		super.onTerminate();
	}

}
