/*
 * Robolectric tests that drive the settings screen as a user would and check where each change
 * ends up: in the default shared preferences, on the menu screen, in the application's preference
 * callbacks and in Engine. The helpers open, click, choose and row are shared, and their order
 * matters. open starts the screen from the menu's options menu. click finds a row by its
 * preference key and taps it. choose then acts on whatever dialog was shown last, so it must
 * follow the click that opened that dialog. row scrolls a position into view and returns its child
 * view.
 */
package app.ui;

import static com.melnovo.StartProgram.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melnovo.MelnovoApplication;
import com.melnovo.MenuActivity;
import com.melnovo.R;
import com.melnovo.StartProgram;
import com.melnovo.report.Report;
import com.melnovo.stub.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Jobs 10-12: the settings screen, the language, the report directory. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SettingsTest {

	/** Opens the settings from the menu screen's options menu. */
	static SettingsActivity open(MenuActivity menu) {
		// Clicking the item only records the intent that the menu would start; nothing is launched
		// yet.
		shadowOf(menu).clickMenuItem(R.id.app_settings);
		// The activity is built from that recorded intent, so any extras the menu put on it reach
		// the settings screen. setup() takes it through create, start and resume.
		return Robolectric.buildActivity(SettingsActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
	}

	/** Taps the preference's row. */
	static Preference click(SettingsActivity s, String key) {
		// The root adapter lists every row of the screen, category rows included. That is why each
		// item is checked with instanceof before its key is read.
		ListAdapter rows = s.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
				// The adapter position is passed as the list position and the id, with no row
				// view.
				s.getListView().performItemClick(null, i, i);
				// The condition holds at once. The call relies on idleUntil to run the main
				// looper's pending work, so that the dialog or stored value from the tap is in
				// place before returning.
				idleUntil(() -> true);
				return (Preference) rows.getItem(i);
			}
		// No row carries the key, so the test fails with the key as its message.
		throw new AssertionError(key);
	}

	/** Chooses a row of the list dialog that the last tap opened. */
	static void choose(int row) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, row, row);
		// Same idle as after a tap, so the chosen value is applied before the caller asserts.
		idleUntil(() -> true);
	}

	/**
	 * Turning power saving off is seen at once by AdapterLinks, so it starts on. Choosing the
	 * first timeout entry makes preference 1 read 10000, and after reopening its summary reads "10
	 * seconds". Finishing and reopening the screen proves that the values were stored, not just
	 * held in the open activity.
	 */
	@Test
	public void preferencesPersistAndReachMenuAndEngine() {
		MenuActivity menu = StartProgram.start();
		MelnovoApplication app = (MelnovoApplication) menu.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		SettingsActivity s = open(menu);
		click(s, "PREFERENCE_KEY_POWERSAVING_IS_ENABLED");
		assertFalse(com.melnovo.sm2lib.AdapterLinks.powerSaving);
		click(s, "PREFERENCE_KEY_POWERSAVING_SLEEP_TIMEOUT_INACTIVE_STRING");
		choose(0);
		assertEquals(10000, app.nativeCb_getPreferenceUlong(1));
		// click returns the colour preference, and its private colorPicker is the grid in the
		// dialog it opened.
		ColorGridView grid = ReflectionHelpers.getField(click(s, "PREFERENCE_KEY_MENU_BK_COLOR"), "colorPicker");
		grid.performItemClick(null, 5, 5);
		// The expected colour is read from the grid's own adapter at the clicked position 5, so
		// the test does not depend on the palette.
		int color = (Integer) ((ColorGridView.ColorAdapter) grid.getAdapter()).colors.get(5);
		// The menu screen picks up the colour without being restarted; the wait ends when its
		// view's bkColor matches.
		idleUntil(() -> (int) ReflectionHelpers.getField(menu.menuView, "bkColor") == color);
		NumberPicker size = ReflectionHelpers.getField(s.findPreference("PREFERENCE_KEY_MENU_ITEM_TEXT_SIZE_PT"), "picker");
		// Typing into the picker's field is enough to store the value; no dialog button is
		// pressed.
		size.textField.setText("12.5");
		idleUntil(() -> prefs.getFloat("PREFERENCE_KEY_MENU_ITEM_TEXT_SIZE_PT", 0) == 12.5f);

		s.finish();
		s = open(menu);
		assertFalse(((CheckBoxPreference) s.findPreference("PREFERENCE_KEY_POWERSAVING_IS_ENABLED")).isChecked());
		assertEquals(color, ((ColorPreference) s.findPreference("PREFERENCE_KEY_MENU_BK_COLOR")).color);
		assertEquals(12.5, (double) ReflectionHelpers.getField(s.findPreference("PREFERENCE_KEY_MENU_ITEM_TEXT_SIZE_PT"), "value"), 0);
		assertEquals("10 seconds", s.findPreference("PREFERENCE_KEY_POWERSAVING_SLEEP_TIMEOUT_INACTIVE_STRING").getSummary());
	}

	/** The row at the position, scrolled into view. */
	static View row(ListView list, int position) {
		// setSelection scrolls the list, and idling the looper for 100 ms lets it lay out the rows
		// again.
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Child views are indexed from the first visible row. For example, with row 12 at the top,
		// position 15 is child 3.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The last colour row and the last size row, after the list was scrolled: each shows and changes its own preference. */
	@Test
	public void rowsShowAndChangeTheirOwnPreference() {
		MenuActivity menu = StartProgram.start();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(menu);
		SettingsActivity s = open(menu);
		// A copy is taken, so later writes cannot change this snapshot.
		Map<String, ?> before = new HashMap<>(prefs.getAll());
		ListView list = s.getListView();
		int colour = 0, size = 0;
		// Later matches overwrite earlier ones, so colour and size end up as the last row of each
		// type, or 0 when there is none.
		for (int i = 0; i < list.getCount(); i++) {
			colour = list.getItemAtPosition(i) instanceof ColorPreference ? i : colour;
			size = list.getItemAtPosition(i) instanceof NumberPickerPreference ? i : size;
		}
		// The visited positions go up to the end and back down. For example, with 10 rows, i = 0,
		// 5, 10, 15 gives positions 0, 5, 9, 4. Scrolling this way makes the list reuse row views
		// for other preferences before the checks below.
		for (int i = 0; i < 2 * list.getCount(); i += 5) // to the end and back
			row(list, Math.min(i, 2 * list.getCount() - 1 - i));
		ColorPreference c = (ColorPreference) list.getItemAtPosition(colour);
		ColorGridView grid = ReflectionHelpers.getField(click(s, c.getKey()), "colorPicker");
		grid.performItemClick(null, 5, 5);
		int chosen = (Integer) ((ColorGridView.ColorAdapter) grid.getAdapter()).colors.get(5);
		// The swatch inside the colour row must show the newly chosen colour, not one left over
		// from a reused view.
		assertEquals(chosen, (int) ReflectionHelpers.getField(ActivityHelperTest.find(row(list, colour), ColorSwatchView.class), "color"));
		// The size is typed into the picker inside the list row itself, not into a dialog.
		ActivityHelperTest.find(row(list, size), NumberPicker.class).textField.setText("9.5");
		String sizeKey = ((Preference) list.getItemAtPosition(size)).getKey();
		idleUntil(() -> prefs.getFloat(sizeKey, 0) == 9.5f);

		Map<String, ?> after = new HashMap<>(prefs.getAll());
		// remove returns the stored value and drops the key, so the comparison below covers only
		// the other preferences.
		assertEquals(chosen, after.remove(c.getKey()));
		after.remove(sizeKey);
		// Removing through keySet also removes the map entries. The equality then shows that
		// scrolling and rebinding wrote no other preference.
		before.keySet().removeAll(Arrays.asList(c.getKey(), sizeKey));
		assertEquals(before, after);
	}

	/** A colour row built again takes the swatch from the old row, which keeps its title. */
	@Test
	public void rebuiltColourRowLeavesTheOldRowWhole() {
		SettingsActivity s = open(StartProgram.start());
		Preference c = s.findPreference("PREFERENCE_KEY_MENU_BK_COLOR");
		// Both calls pass no view to reuse, so the second builds a fresh row while the first row
		// object is still held.
		View old = c.getView(null, s.getListView());
		c.getView(null, s.getListView());
		assertTrue(old.findViewById(android.R.id.title) != null);
	}

	@Test
	public void powerSettingsDefaultsAndKeys() {
		// loadPreferences returns false for a key that PowerSettings does not handle, and true
		// when given null. Read from an empty preference file, the getters give the defaults
		// asserted below. Index 7 is rejected by getLong with IllegalArgumentException.
		PowerSettings p = new PowerSettings();
		SharedPreferences empty = RuntimeEnvironment.getApplication().getSharedPreferences("empty", 0);
		assertFalse(p.loadPreferences(empty, "PREFERENCE_KEY_MENU_BK_COLOR"));
		assertTrue(p.loadPreferences(empty, null));
		assertTrue(p.getBoolean(0));
		assertFalse(p.getBoolean(3));
		assertEquals(30000, p.getInt(1));
		assertEquals(180000, p.getInt(2));
		assertEquals(65535, p.getInt(10));
		assertEquals(0, p.getInt(12));
		assertThrows(IllegalArgumentException.class, () -> p.getLong(7));
	}

	@Test
	public void languageSwitchReachesEngineAndScreens() {
		MenuActivity menu = StartProgram.start();
		MelnovoApplication app = (MelnovoApplication) menu.getApplication();
		SettingsActivity s = open(menu);
		// The third entry of the language list switches the application locale, the resources'
		// configuration and Engine.language (1). The menu screen's title and items appear in
		// Russian without a restart, and the preference summary names the language.
		click(s, "PREFERENCE_KEY_LOCALE_LANGUAGE_ID_STRING");
		choose(2);
		assertEquals("ru", app.mLocale.getLanguage());
		assertEquals("ru", menu.getResources().getConfiguration().getLocales().get(0).getLanguage());
		assertEquals(1, Engine.language);
		assertEquals("Диагностика", menu.getTitle().toString());
		assertEquals("Автомобиль", StartProgram.items(menu).split(", ")[0]);
		assertEquals("Russian", s.findPreference("PREFERENCE_KEY_LOCALE_LANGUAGE_ID_STRING").getSummary());
	}

	@Test
	public void chosenDirectoryBecomesReportDirectory() {
		SettingsActivity s = open(StartProgram.start());
		click(s, "PREFERENCE_KEY_REPORT_DIRECTORY");
		// The tap starts the directory dialog for a result, and the request carries the current
		// directory in EXTRA_DIRECTORY.
		Intent request = shadowOf(s).getNextStartedActivityForResult().intent;
		assertTrue(request.getStringExtra("EXTRA_DIRECTORY").endsWith("/obdtool"));
		FileNameDialog d = Robolectric.buildActivity(FileNameDialog.class, request).setup().get();
		// The dialog's layout is reached by child index. The fourth child is the volume list, and
		// the second view of the fifth child is clicked to end the dialog.
		ViewGroup main = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		ListView volumes = (ListView) main.getChildAt(3);
		int last = volumes.getCount() - 1;
		volumes.performItemClick(null, last, last);
		((ViewGroup) main.getChildAt(4)).getChildAt(1).performClick();
		ShadowActivity result = shadowOf(d);
		assertEquals(Activity.RESULT_OK, result.getResultCode());
		String dir = result.getResultIntent().getStringExtra("EXTRA_DIRECTORY");
		// The returned path names a directory that exists once the dialog is done.
		assertTrue(dir.endsWith("/obdtool") && new File(dir).isDirectory());
		// Handing the result back to the settings screen is what sets the report directory and the
		// row's summary.
		shadowOf(s).receiveResult(request, Activity.RESULT_OK, result.getResultIntent());
		assertEquals(dir, Report.getReportDirectory());
		assertEquals(dir, s.findPreference("PREFERENCE_KEY_REPORT_DIRECTORY").getSummary());
	}
}
