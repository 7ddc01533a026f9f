package com.melnovo.sm2lib;

import static com.melnovo.StartProgram.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.preference.PreferenceManager;

import com.melnovo.MenuActivity;
import com.melnovo.StartProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** Jobs 14-16: the links, registered at the start and driven by the engine when it connects. */
@RunWith(RobolectricTestRunner.class)
public class AdapterLinkTest {

	/** Starts, saves the choice as the adapter choice does and runs the engine's Connect adapter. */
	static String connect(String mode, long address, int serial, long devcaps) {
		MenuActivity a = StartProgram.start();
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("PREFERENCE_KEY_ADAPTER_WIRED_OR_WIRELESS", mode)
				.putLong("PREFERENCE_KEY_ADAPTER_SELECT_ADDRESS", address).putInt("PREFERENCE_KEY_ADAPTER_SELECT_SERIAL", serial)
				.putInt("PREFERENCE_KEY_ADAPTER_SELECT_PINCODE", 12345678)
				.putLong("PREFERENCE_KEY_ADAPTER_SELECT_DEVCAPS", devcaps).commit();
		a.menuView.performItemClick(null, 2, 2);
		idleUntil(() -> "Adapter".contentEquals(a.getTitle()));
		a.menuView.performItemClick(null, 0, 0);
		idleUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getMessage() != null;
		});
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void usbLink() {
		assertEquals("USB: connected, fd 0", connect("0", 0, 0, 0));
	}

	@Test
	public void bluetoothLink() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF); // turned on to connect
		assertEquals("Bluetooth: connected, reply of 6 bytes", connect("1", 0x001122334455L, 0x1A, 0));
	}

	@Test
	public void wifiDirectLink() {
		assertEquals("Wi-Fi: connected to 192.168.49.1", connect("1", AdapterLinks.P2P_MAC, 0x1A3, 1L << 32));
	}

	@Test
	public void wifiNetworkLink() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("PREFERENCE_KEY_ADAPTER_WIFI_CONN_MODE", "1").commit();
		assertEquals("Wi-Fi: connected to 192.168.4.1", connect("1", AdapterLinks.P2P_MAC, 0x1A3, 1L << 32));
	}

	@Test
	public void requestFrameChecksumAndResync() throws Exception {
		AndroidBth0 bt = new AndroidBth0();
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		ReflectionHelpers.setField(bt, "outputStream", sent);
		// A header with a wrong checksum is skipped; the next one is the reply.
		ReflectionHelpers.setField(bt, "inputStream", new ByteArrayInputStream(new byte[] { 1, 1, 0, 0, 0x21, 1, 0, 0x77, 9 }));
		byte[] frame = { 0x21, 1, 0, 0, 5, 0, 0, 0 };
		assertEquals(5, bt.nativeCb_request(frame));
		assertEquals(0x77, sent.toByteArray()[3]);
		assertEquals(5, sent.size());
		assertEquals(9, frame[4]);
	}
}
