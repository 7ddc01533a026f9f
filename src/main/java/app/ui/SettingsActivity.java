/*
 * Shows and maintains the app's settings screen, built from the preferences XML resource and
 * rebuilt whenever the language or configuration changes. A change listener, registered in
 * onResume and removed in onPause, keeps summaries and enabled states in step with
 * SharedPreferences edits. Directory choices round-trip through FileNameDialog with request codes
 * 1 and 2. Clicking the Bluetooth entry creates a ChoiceCallback helper that reports back through
 * onFinished; the helper survives activity recreation inside a RetainedState and is re-linked to
 * the new instance in onCreate. Static helpers seed default directories and read or write the
 * adapter modes, which are stored as strings.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.melnovo.MelnovoApplication;
import com.melnovo.R;

import java.io.File;
import java.util.Locale;

public class SettingsActivity extends PreferenceActivity
	implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener, ChoiceCallback.Callback
{
	/**
	 * Holds what is handed across recreation: the pending Bluetooth helper plus whatever the
	 * superclass itself retained, so both survive together.
	 */
	final static class RetainedState
	{
		ChoiceCallback dialog;
		Object savedInstance;
	}

	/**
	 * Set only between a Bluetooth entry click and onFinished; the dialog and permission callbacks
	 * forward to it only while it is set.
	 */
	private ChoiceCallback dialogHelper;

	/**
	 * Seeds the report and flash directory preferences under external storage. Each key is written
	 * only when it is missing, so a directory already stored is never overwritten.
	 */
	public static void initDefaultDirectories(MelnovoApplication instance)
	{
		File storage = Environment.getExternalStorageDirectory();
		// If the platform returns no external storage directory, a fixed sdcard path is used
		// instead, so both defaults still get a base path.
		String path = storage != null ? storage.getAbsolutePath() : "/mnt/sdcard";

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance);

		if (pref.getString("PREFERENCE_KEY_REPORT_DIRECTORY", null) == null) {
			String directory = UiUtils.joinPath(path, "obdtool");
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("PREFERENCE_KEY_REPORT_DIRECTORY", directory);
			editor.commit();
		}

		if (pref.getString("PREFERENCE_KEY_ROMZ_DIRECTORY", null) == null) {
			String directory = UiUtils.joinPath(path, "obdtool/flash");
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("PREFERENCE_KEY_ROMZ_DIRECTORY", directory);
			editor.commit();
		}
	}

	/**
	 * Missing key yields -1. A stored value that is not an integer makes parseInt throw
	 * NumberFormatException.
	 */
	public static int readWiredOrWirelessMode(SharedPreferences pref)
	{
		return Integer.parseInt(pref.getString("PREFERENCE_KEY_ADAPTER_WIRED_OR_WIRELESS", Integer.toString(-1)));
	}

	/**
	 * Writes through the caller's editor without committing, so the caller must commit or apply.
	 * Example: mode 2 is stored as "-1", while 0, 1 and negative values are stored unchanged.
	 */
	public static void writeWiredOrWirelessMode(SharedPreferences.Editor edit, int mode)
	{
		// values above 1 fall back to automatic selection
		if (mode > 1)
			mode = -1;
		edit.putString("PREFERENCE_KEY_ADAPTER_WIRED_OR_WIRELESS", Integer.toString(mode));
	}

	/**
	 * Uses the same string encoding as the wired/wireless mode, but a missing key reads as 0.
	 */
	public static int readWifiConnMode(SharedPreferences pref)
	{
		return Integer.parseInt(pref.getString("PREFERENCE_KEY_ADAPTER_WIFI_CONN_MODE", Integer.toString(0)));
	}

	/**
	 * Recomputes the adapter entries from stored values. It runs on each rebuild, after every
	 * adapter-related preference change, and after the Bluetooth helper finishes with result 0.
	 */
	private void updateAdapterPreferences()
	{
		SharedPreferences pref = getPreferenceScreen().getSharedPreferences();

		// Only a stored mode of exactly 1 counts as wireless; -1 and 0 both disable the device and
		// connection-mode entries.
		boolean wireless = Integer.parseInt(pref.getString("PREFERENCE_KEY_ADAPTER_WIRED_OR_WIRELESS", Integer.toString(-1))) == 1;

		Preference connectDevice = findPreference("PREFERENCE_KEY_ADAPTER_BLUETOOTH_DISCOVER");
		if (connectDevice != null) {
			int serial = pref.getInt("PREFERENCE_KEY_ADAPTER_SELECT_SERIAL", 0);
			String summary;
			// A serial of 0, which is also the default when none is stored, shows the not-selected
			// text. Any other serial is formatted into the adapter_serial template.
			if (serial == 0)
				summary = getResources().getString(R.string.adapter_not_selected);
			else
				summary = String.format(getResources().getString(R.string.adapter_serial), serial);
			connectDevice.setSummary(summary);
			connectDevice.setEnabled(wireless);
		}

		Preference wifiConnMode = findPreference("PREFERENCE_KEY_ADAPTER_WIFI_CONN_MODE");
		if (wifiConnMode != null) {
			wifiConnMode.setEnabled(wireless);
		}
	}

	/**
	 * Shows the stored report path as the entry's summary; an absent key gives an empty summary.
	 */
	private void updateReportDirectorySummary()
	{
		SharedPreferences pref = getPreferenceScreen().getSharedPreferences();
		String value = pref.getString("PREFERENCE_KEY_REPORT_DIRECTORY", "");
		Preference directoryPreference = findPreference("PREFERENCE_KEY_REPORT_DIRECTORY");
		if (directoryPreference != null && value != null) {
			directoryPreference.setSummary(value);
		}
	}

	private void updateRomzDirectorySummary()
	{
		SharedPreferences pref = getPreferenceScreen().getSharedPreferences();
		String value = pref.getString("PREFERENCE_KEY_ROMZ_DIRECTORY", "");
		Preference directoryPreference = findPreference("PREFERENCE_KEY_ROMZ_DIRECTORY");
		if (directoryPreference != null && value != null) {
			directoryPreference.setSummary(value);
		}
	}

	@SuppressWarnings("deprecation")
	private void refreshPreferences()
	{
		if (getPreferenceScreen() != null) {
			getPreferenceScreen().removeAll();
		}
		addPreferencesFromResource(R.xml.preferences);
		updateAdapterPreferences();

		// Each list entry shows the label of its current choice, or an empty summary when the
		// stored value matches no entry.
		ListPreference paramIdleSleep = (ListPreference)findPreference("PREFERENCE_KEY_POWERSAVING_SLEEP_TIMEOUT_INACTIVE_STRING");
		if (paramIdleSleep != null) {
			CharSequence value = paramIdleSleep.getEntry();
			paramIdleSleep.setSummary(value == null ? "" : value);
		}

		ListPreference paramOnlineSleep = (ListPreference)findPreference("PREFERENCE_KEY_POWERSAVING_SLEEP_TIMEOUT_ACTIVE_STRING");
		if (paramOnlineSleep != null) {
			CharSequence value = paramOnlineSleep.getEntry();
			paramOnlineSleep.setSummary(value == null ? "" : value);
		}

		ListPreference paramLanguageId = (ListPreference)findPreference("PREFERENCE_KEY_LOCALE_LANGUAGE_ID_STRING");
		if (paramLanguageId != null) {
			CharSequence value = paramLanguageId.getEntry();
			paramLanguageId.setSummary(value == null ? ""  : value);
		}

		updateReportDirectorySummary();
		updateRomzDirectorySummary();

		String title = getResources().getString(R.string.about_version);
		Preference about = findPreference("PREFERENCE_KEY_ABOUT_VERSION");

		// Fills the version title template with the installed package's versionName. If the
		// package lookup fails, the title stays unformatted and the stack trace is printed.
		if (about != null && title != null) {
			try {
				PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
				about.setTitle(String.format(title, pi.versionName));
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		// Click listeners are attached after every inflation, because the rebuilt Preference
		// objects are new and carry none.
		Preference connectDevice = findPreference("PREFERENCE_KEY_ADAPTER_BLUETOOTH_DISCOVER");
		if (connectDevice != null) {
			connectDevice.setOnPreferenceClickListener(this);
		}

		Preference reportDirectory = findPreference("PREFERENCE_KEY_REPORT_DIRECTORY");
		if (reportDirectory != null) {
			reportDirectory.setOnPreferenceClickListener(this);
		}

		Preference romzDirectory = findPreference("PREFERENCE_KEY_ROMZ_DIRECTORY");
		if (romzDirectory != null) {
			romzDirectory.setOnPreferenceClickListener(this);
		}

		Preference versionLabel = findPreference("PREFERENCE_KEY_ABOUT_VERSION");
		if (versionLabel != null) {
			versionLabel.setOnPreferenceClickListener(this);
		}

		PreferenceGroup adapterGroup = (PreferenceGroup)findPreference("PREFERENCE_KEY_ADAPTER_GROUP");

		if (adapterGroup != null) {
			// Adapter settings are editable only when the launching intent passes
			// EXTRA_ENABLE_ADAPTER_SETTINGS as true; without that extra the group is disabled.
			adapterGroup.setEnabled(getIntent().getBooleanExtra("EXTRA_ENABLE_ADAPTER_SETTINGS", false));
		}
	}

	/**
	 * Applies the chosen language while keeping the current default locale's country, and
	 * "default" takes the system locale's language instead. Example: a stored "de" with a current
	 * locale of en_US yields de_US.
	 */
	private void applyLocale()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String languageId = pref.getString("PREFERENCE_KEY_LOCALE_LANGUAGE_ID_STRING", "default");

		Locale currentLocale = Locale.getDefault();
		String country = currentLocale.getCountry();
		String language = languageId.equals("default") ? UiUtils.getSystemLocale().getLanguage() : languageId;

		Locale locale = new Locale(language, country);
		UiUtils.setLocale(this, locale);

		// Sets the title again from the manifest label so it is resolved in the new locale; a
		// failed lookup or a label of 0 leaves the current title.
		try {
			int titleResId = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).labelRes;
			if (titleResId != 0) {
				setTitle(titleResId);
			}
		} catch (NameNotFoundException e) {}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Passes grant results to the Bluetooth helper only while one is active; otherwise they
		// end at the superclass.
		if (dialogHelper != null) {
			dialogHelper.onPermissionsResult(grantResults);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Applies the locale before the rebuild so the reloaded resources use the chosen language
		// rather than the new system configuration.
		applyLocale();
		refreshPreferences();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (dialogHelper != null) {
			return dialogHelper.createDialog(id);
		}
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
	{
		if (dialogHelper != null) {
			ChoiceCallback.prepareDialog(id, dialog);
		}
	}

	@Override
	public final void onFinished(ChoiceCallback callback, int result)
	{
		// Unlinks the helper from this activity before dropping it, so the finished helper no
		// longer reaches back into the screen. Only a result of 0 refreshes the adapter entries.
		dialogHelper.activity = null;
		dialogHelper.callback = null;
		dialogHelper = null;
		if (result == 0) {
			updateAdapterPreferences();
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		if (preference.getKey().equals("PREFERENCE_KEY_ADAPTER_BLUETOOTH_DISCOVER")) {
			// Links the helper back to this activity before requestPermissions, since its results
			// arrive here through onRequestPermissionsResult, onCreateDialog and onFinished.
			dialogHelper = new ChoiceCallback();
			dialogHelper.callback = this;
			dialogHelper.activity = this;
			dialogHelper.autoStart = true;
			dialogHelper.forceReset = true;
			dialogHelper.requestPermissions();
			return true;
		} else if (preference.getKey().equals("PREFERENCE_KEY_REPORT_DIRECTORY")) {
			SharedPreferences pref = preference.getSharedPreferences();
			String value = pref.getString("PREFERENCE_KEY_REPORT_DIRECTORY", "");
			// Request code 1 marks the report directory and 2 the flash directory;
			// onActivityResult uses the same codes to pick which key to store.
			Intent intent = new Intent(this, FileNameDialog.class);
			intent.putExtra("EXTRA_DIRECTORY", value);
			intent.putExtra("EXTRA_DIRECTORY_APPEND", "obdtool");
			startActivityForResult(intent, 1);
			return true;
		} else if (preference.getKey().equals("PREFERENCE_KEY_ROMZ_DIRECTORY")) {
			SharedPreferences pref = preference.getSharedPreferences();
			String value = pref.getString("PREFERENCE_KEY_ROMZ_DIRECTORY", "");
			Intent intent = new Intent(this, FileNameDialog.class);
			intent.putExtra("EXTRA_DIRECTORY", value);
			intent.putExtra("EXTRA_DIRECTORY_APPEND", "obdtool/flash");
			startActivityForResult(intent, 2);
			return true;
		} else if (preference.getKey().equals("PREFERENCE_KEY_ABOUT_VERSION")) {
			// Opens a web page for the version entry, yet the method still returns false for it,
			// as for any key not listed.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.obdtool.example/android")));
		}

		return false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Every adapter-related key triggers the same full recompute, although that recompute
		// reads only the mode and serial.
		if ("PREFERENCE_KEY_ADAPTER_WIRED_OR_WIRELESS".equals(key) ||
				"PREFERENCE_KEY_ADAPTER_SELECT_ADDRESS".equals(key) ||
				"PREFERENCE_KEY_ADAPTER_SELECT_SERIAL".equals(key) ||
				"PREFERENCE_KEY_ADAPTER_SELECT_PINCODE".equals(key) ||
				"PREFERENCE_KEY_ADAPTER_SELECT_DEVCAPS".equals(key))
		{
			updateAdapterPreferences();
		} else if ("PREFERENCE_KEY_REPORT_DIRECTORY".equals(key)) {
			updateReportDirectorySummary();
		} else if ("PREFERENCE_KEY_ROMZ_DIRECTORY".equals(key)) {
			updateRomzDirectorySummary();
		} else if ("PREFERENCE_KEY_POWERSAVING_SLEEP_TIMEOUT_INACTIVE_STRING".equals(key)) {
			ListPreference preference = (ListPreference)findPreference("PREFERENCE_KEY_POWERSAVING_SLEEP_TIMEOUT_INACTIVE_STRING");
			if (preference != null) {
				CharSequence value = preference.getEntry();
				preference.setSummary(value == null ? "" : value);
			}
		} else if ("PREFERENCE_KEY_POWERSAVING_SLEEP_TIMEOUT_ACTIVE_STRING".equals(key)) {
			ListPreference preference = (ListPreference)findPreference("PREFERENCE_KEY_POWERSAVING_SLEEP_TIMEOUT_ACTIVE_STRING");
			if (preference != null) {
				CharSequence value = preference.getEntry();
				preference.setSummary(value == null ? "" : value);
			}
		} else if ("PREFERENCE_KEY_LOCALE_LANGUAGE_ID_STRING".equals(key)) {
			// Applies the locale and then rebuilds the whole screen, so every title and summary is
			// reloaded in the new language.
			applyLocale();
			refreshPreferences();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled results leave both directory preferences untouched. An OK result with no
		// EXTRA_DIRECTORY string also changes nothing.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:
			{
				String result = data.getStringExtra("EXTRA_DIRECTORY");
				if (result != null) {
					SharedPreferences pref = getPreferenceScreen().getSharedPreferences();
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("PREFERENCE_KEY_REPORT_DIRECTORY", result);
					editor.commit();
					// The change listener is unregistered while paused, and onActivityResult runs
					// before onResume, so the summary is refreshed here explicitly.
					updateReportDirectorySummary();
				}
			} break;
			case 2:
			{
				String result = data.getStringExtra("EXTRA_DIRECTORY");
				if (result != null) {
					SharedPreferences pref = getPreferenceScreen().getSharedPreferences();
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("PREFERENCE_KEY_ROMZ_DIRECTORY", result);
					editor.commit();
					updateRomzDirectorySummary();
				}
			} break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		applyLocale();
		UiUtils.setHomeAsUpEnabled(this, true);

		// Calls the superclass directly because this class's own getLastNonConfigurationInstance
		// unwraps RetainedState and returns only the superclass's part.
		RetainedState retainedState = (RetainedState)super.getLastNonConfigurationInstance();

		if (retainedState instanceof RetainedState) {
			dialogHelper = retainedState.dialog;
		}

		// Re-links a helper carried over from the previous instance so its pending callbacks reach
		// this instance.
		if (dialogHelper != null) {
			dialogHelper.activity = this;
			dialogHelper.callback = this;
		}

		refreshPreferences();
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Packs the helper together with the superclass's own retained object; onCreate and
		// getLastNonConfigurationInstance each take their part back out.
		RetainedState retainedState = new RetainedState();
		retainedState.dialog = dialogHelper;
		retainedState.savedInstance = super.onRetainNonConfigurationInstance();
		return retainedState;
	}

	@Override
	public Object getLastNonConfigurationInstance()
	{
		// Callers see only the superclass's retained object, or null when nothing was retained.
		RetainedState retainedState = (RetainedState)super.getLastNonConfigurationInstance();
		return retainedState == null ? null : retainedState.savedInstance;
	}

	@Override
	protected void onDestroy()
	{
		// Unlinks the helper without clearing the field, so a helper retained across recreation
		// does not keep pointing at this destroyed instance.
		if (dialogHelper != null) {
			dialogHelper.activity = null;
			dialogHelper.callback = null;
		}
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume()
	{
		super.onResume();
		// Registers here and removes in onPause, so the change listener is active only while the
		// screen is in the foreground.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause()
	{
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
}
