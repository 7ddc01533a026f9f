/*
 * Drives the adapter-choice dialogs through Robolectric and checks the numbered preferences the
 * application holds afterwards. press clicks a button on the newest dialog, lets queued work run,
 * and returns whatever dialog is newest then, so calls chain: each one acts on the dialog the
 * previous click opened. takeFirstFound waits for the found-adapters list to fill before picking
 * its first row. search walks the settings path to a wireless search. The start tests pick
 * straight from the dialog that follows StartProgram.launch, while the settings test starts from
 * StartProgram.start.
 */
package app.ui;

import static app.ui.SettingsTest.choose;
import static app.ui.SettingsTest.click;
import static com.melnovo.StartProgram.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.EditText;

import com.melnovo.MelnovoApplication;
import com.melnovo.MenuActivity;
import com.melnovo.StartProgram;
import com.melnovo.sm2lib.AdapterLinks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The adapter choice, at the start (USB, Bluetooth) and from the settings (Wi-Fi Direct). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AdapterChoiceTest {

	/**
	 * Returns the newest dialog after the click, which is the same dialog again if the click
	 * opened nothing new.
	 */
	static AlertDialog press(int button) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getButton(button).performClick();
		// A condition that is true from the start, so this only lets the click's queued work run
		// before the newest dialog is read.
		idleUntil(() -> true);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** From the settings: wireless, then the search with the interface at the given row. */
	static AlertDialog search(MenuActivity menu, int row) {
		// Set before SettingsTest.open so the settings screen sees it when it is built.
		menu.adapterSettingsEnabled = true; // as the engine's nativeCb_setAdapterSettingsEnabled(true) leaves it
		SettingsActivity s = SettingsTest.open(menu);
		click(s, "PREFERENCE_KEY_ADAPTER_WIRED_OR_WIRELESS");
		choose(2);
		click(s, "PREFERENCE_KEY_ADAPTER_BLUETOOTH_DISCOVER");
		// Delivers a permission result by hand, with request code 0 and empty arrays, so the
		// search flow moves on to its next dialog.
		s.onRequestPermissionsResult(0, new String[0], new int[0]);
		press(AlertDialog.BUTTON_POSITIVE);
		// Row picks the interface to search with; the positive press then opens the list of
		// adapters found.
		choose(row);
		return takeFirstFound(press(AlertDialog.BUTTON_POSITIVE));
	}

	/** In the list of adapters found, the first. */
	static AlertDialog takeFirstFound(AlertDialog list) {
		// Without this wait, choose(0) could act on a list that has no rows yet.
		idleUntil(() -> list.getListView().getAdapter().getCount() > 0);
		// Advances the main looper by one more second so work posted with a delay within that time
		// has run before the choice.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		choose(0);
		return press(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void usbChosenAtStart() {
		MelnovoApplication app = (MelnovoApplication) StartProgram.start().getApplication();
		// After a plain start, preference 10 reads 0; the Bluetooth and Wi-Fi tests expect 1 and 2
		// there.
		assertEquals(0, app.nativeCb_getPreferenceUlong(10));
	}

	@Test
	public void bluetoothChosenAtStartFoundAndSaved() {
		MenuActivity menu = StartProgram.launch();
		MelnovoApplication app = (MelnovoApplication) menu.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF); // turned on to discover
		// Row 1 of the start dialog; the first press confirms it and the second starts the search
		// whose list takeFirstFound waits on.
		choose(1);
		press(AlertDialog.BUTTON_POSITIVE);
		takeFirstFound(press(AlertDialog.BUTTON_POSITIVE));
		// One more confirmation after the adapter is picked; the menu filling below shows that the
		// start has gone on past the choice.
		press(AlertDialog.BUTTON_POSITIVE);
		idleUntil(() -> menu.menuView.getCount() > 0);
		assertEquals(1, app.nativeCb_getPreferenceUlong(10));
		// Preferences 7 and 6 must hold exactly these values once the found adapter is saved.
		assertEquals(0x1A, app.nativeCb_getPreferenceUlong(7));
		assertEquals(0x001122334455L, app.nativeCb_getPreferenceLongLong(6));
	}

	@Test
	public void wifiChosenAtStartPinTypedAndLinkTested() {
		MenuActivity menu = StartProgram.launch();
		MelnovoApplication app = (MelnovoApplication) menu.getApplication();
		choose(2);
		press(AlertDialog.BUTTON_POSITIVE);
		// Here the dialog after picking the first adapter asks for a PIN, typed into whichever
		// view holds focus in its custom area.
		AlertDialog pin = takeFirstFound(press(AlertDialog.BUTTON_POSITIVE));
		((EditText) pin.findViewById(android.R.id.custom).findFocus()).setText("20240611");
		// The neutral button starts the link test and returns the connecting dialog it opens.
		AlertDialog connecting = press(AlertDialog.BUTTON_NEUTRAL);
		// Waits until preference 11 holds the typed PIN; by then the connecting dialog must
		// already be closed.
		idleUntil(() -> app.nativeCb_getPreferenceUlong(11) == 20240611);
		assertFalse(connecting.isShowing());
		assertEquals(2, app.nativeCb_getPreferenceUlong(10));
		assertEquals(0x1A3, app.nativeCb_getPreferenceUlong(7));
	}

	@Test
	public void wifiDirectPeerPinAndLinkTest() {
		MenuActivity menu = StartProgram.start();
		MelnovoApplication app = (MelnovoApplication) menu.getApplication();
		// Row 1 of the interface list; no PIN is typed here, yet preference 11 is expected to end
		// up as 12345678.
		search(menu, 1);
		AlertDialog connecting = press(AlertDialog.BUTTON_NEUTRAL);
		idleUntil(() -> app.nativeCb_getPreferenceUlong(11) == 12345678);
		assertFalse(connecting.isShowing());
		assertEquals(2, app.nativeCb_getPreferenceUlong(10));
		assertEquals(0x1A3, app.nativeCb_getPreferenceUlong(7));
		assertEquals(12345678, app.nativeCb_getPreferenceUlong(11));
		// The saved peer address must equal AdapterLinks.P2P_MAC.
		assertEquals(AdapterLinks.P2P_MAC, app.nativeCb_getPreferenceLongLong(6));
	}
}
