/*
 * Tests the adapter links that the engine opens when it connects. connect() stores the adapter
 * choice in the default shared preferences, as the adapter selection does. It then runs "Connect
 * adapter" from the "Adapter" menu and returns the message the engine shows, so each link test
 * only sets the mode, address, serial and devcaps and checks the text. The other tests call
 * AndroidUsb1 and AndroidBth0 directly: the USB permission handshake, an interrupted wait for
 * Bluetooth, and request framing on injected streams.
 */
package com.melnovo.sm2lib;

import static com.melnovo.StartProgram.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.melnovo.MenuActivity;
import com.melnovo.StartProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Jobs 14-16: the links, registered at the start and driven by the engine when it connects. */
@RunWith(RobolectricTestRunner.class)
public class AdapterLinkTest {

	/** Starts, saves the choice as the adapter choice does and runs the engine's Connect adapter. */
	static String connect(String mode, long address, int serial, long devcaps) {
		MenuActivity a = StartProgram.start();
		// commit() writes the choice at once, so the engine finds it when the connect item is
		// clicked below.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("PREFERENCE_KEY_ADAPTER_WIRED_OR_WIRELESS", mode)
				.putLong("PREFERENCE_KEY_ADAPTER_SELECT_ADDRESS", address).putInt("PREFERENCE_KEY_ADAPTER_SELECT_SERIAL", serial)
				.putInt("PREFERENCE_KEY_ADAPTER_SELECT_PINCODE", 12345678)
				.putLong("PREFERENCE_KEY_ADAPTER_SELECT_DEVCAPS", devcaps).commit();
		a.menuView.performItemClick(null, 2, 2);
		idleUntil(() -> "Adapter".contentEquals(a.getTitle()));
		a.menuView.performItemClick(null, 0, 0);
		// The wait ends only when a showing AlertDialog has a message, which is the engine's
		// report on the connect.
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
		// The same mode "1", but with P2P_MAC as the address and devcaps bit 32 set, the
		// connection goes over Wi-Fi Direct. The next test sets
		// PREFERENCE_KEY_ADAPTER_WIFI_CONN_MODE to "1", and the connection reaches a different
		// address.
		assertEquals("Wi-Fi: connected to 192.168.49.1", connect("1", AdapterLinks.P2P_MAC, 0x1A3, 1L << 32));
	}

	@Test
	public void wifiNetworkLink() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("PREFERENCE_KEY_ADAPTER_WIFI_CONN_MODE", "1").commit();
		assertEquals("Wi-Fi: connected to 192.168.4.1", connect("1", AdapterLinks.P2P_MAC, 0x1A3, 1L << 32));
	}

	@Test
	public void usbPermissionGrantedInTheDialogConnects() throws Exception {
		MenuActivity a = StartProgram.start();
		AdapterLinks.plugUsb(a);
		UsbManager manager = a.getSystemService(UsbManager.class);
		UsbDevice device = manager.getDeviceList().values().iterator().next();
		((ShadowUsbManager) Shadow.extract(manager)).revokePermission(device, a.getPackageName());
		AndroidUsb1 usb = new AndroidUsb1();
		FutureTask<Integer> claim = new FutureTask<>(usb::nativeCb_reconnect);
		Thread asking = new Thread(claim);
		asking.start();
		// Polling until the thread is WAITING ensures that the reconnect is blocked on the request
		// before the grant is sent.
		while (asking.getState() != Thread.State.WAITING)
			Thread.sleep(10);
		// The user grants access: the system fills the device and the grant into the intent.
		PendingIntent permission = ReflectionHelpers.getStaticField(AndroidUsb1.class, "permissionIntent");
		// The intent AndroidUsb1 registered is sent with the device and a grant. Idling the main
		// looper delivers it, which lets the blocked reconnect return 0.
		permission.send(a, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, (int) claim.get(5, TimeUnit.SECONDS));
		usb.nativeCb_close();
	}

	@Test
	public void interruptedWaitForTheBluetoothAdapterFails() throws Exception {
		StartProgram.start();
		// TURNING_ON makes the reconnect wait for the adapter. With the thread already
		// interrupted, that wait fails at once, and the reconnect returns 13.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_TURNING_ON);
		AndroidBth0 bt = new AndroidBth0();
		bt.nativeCb_open(0x001122334455L);
		Thread.currentThread().interrupt();
		try {
			assertEquals(13, bt.nativeCb_reconnect());
		} finally {
			// Clears the interrupt flag, so it cannot leak into later code on this thread.
			Thread.interrupted();
			bt.nativeCb_close();
		}
	}

	@Test
	public void requestFrameChecksumAndResync() throws Exception {
		AndroidBth0 bt = new AndroidBth0();
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// The streams are set by reflection, so the request runs without a real connection.
		ReflectionHelpers.setField(bt, "outputStream", sent);
		// A header with a wrong checksum is skipped; the next one is the reply.
		ReflectionHelpers.setField(bt, "inputStream", new ByteArrayInputStream(new byte[] { 1, 1, 0, 0, 0x21, 1, 0, 0x77, 9 }));
		byte[] frame = { 0x21, 1, 0, 0, 5, 0, 0, 0 };
		// The request returns 5. Exactly five bytes are sent, with 0x77 at index 3. The last input
		// byte, 9, is copied back into frame[4].
		assertEquals(5, bt.nativeCb_request(frame));
		assertEquals(0x77, sent.toByteArray()[3]);
		assertEquals(5, sent.size());
		assertEquals(9, frame[4]);
	}
}
