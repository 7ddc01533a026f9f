package com.melnovo.sm2lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stands in for the adapter (a device) on Robolectric's Bluetooth host: a discovery finds it by
 * its name and ends, and a switch-on reports the new state, as a radio would broadcast.
 */
@Implements(BluetoothAdapter.class)
public class ShadowAdapterBluetooth extends ShadowBluetoothAdapter {
    @Implementation
    protected boolean startDiscovery() {
        boolean started = super.startDiscovery();
        BluetoothDevice device = getRemoteDevice(AdapterLinks.BT_ADDRESS);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(AdapterLinks.BT_NAME);
        // Both broadcasts go out at once, and ACTION_FOUND carries only EXTRA_DEVICE; Android
        // sends them over the scan and always adds EXTRA_CLASS.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        return started;
    }

    @Implementation
    protected boolean enable() {
        boolean done = super.enable();
        // Only STATE_ON is broadcast, with no EXTRA_PREVIOUS_STATE; Android sends STATE_TURNING_ON
        // first and puts the previous state in each broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        return done;
    }
}
