/*
 * Handles the broadcasts that BluetoothDeviceAdapter registers for during a scan, changing that
 * adapter's fields directly. A radio state change either starts discovery once the radio is on or
 * ends the scan when it goes off. The end of discovery also ends the scan. Found or renamed
 * devices whose names carry a fixed prefix are parsed into AdapterSettings entries, and each
 * serial and address pair is added once. Outcomes reach the dialog controller as item indices: 0
 * when devices were found, 1 when none were, and 2 when Bluetooth went off.
 */
package app.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BluetoothStateReceiver extends BroadcastReceiver {

  private BluetoothDeviceAdapter adapter;
  
  BluetoothStateReceiver(BluetoothDeviceAdapter a) {
    adapter = a;
  }
  
  @Override
  public final void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
      int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
          BluetoothAdapter.STATE_OFF);
      // adapter.adapter is non-null here, because the receiver is registered only between
      // hasSelection and stopScan, both of which set or clear it together with the registration.
      if (state == BluetoothAdapter.STATE_ON && adapter.waitingForEnable) { // restart discovery when bluetooth is on
        adapter.adapter.startDiscovery();
        return;
      } else if (state == BluetoothAdapter.STATE_OFF) {
        // If the radio was turned off by stopScan, it is turned back on and the flag is cleared.
        // Nothing is reported to the controller in that case.
        if (adapter.restoreEnabled) {
          adapter.adapter.enable();
          adapter.restoreEnabled = false;
        } else {
          // Otherwise Bluetooth went off while the scan was waiting or running, so the scan is
          // stopped and the controller receives index 2.
          adapter.waitingForEnable = false;
          adapter.stopScan();
          if (adapter.dialogController != null) {
            adapter.dialogController.onItemSelected(2);
          }
          return;
        }
      }
    } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
    } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
      adapter.stopScan();
      if (adapter.dialogController != null) {
        // Index 0 is sent when at least one device was listed, and index 1 when the list is empty.
        adapter.dialogController.onItemSelected(adapter.devices.size() > 0 ? 0 : 1);
      }
      return;
    } else if (action.equals(BluetoothDevice.ACTION_FOUND) || action.equals(BluetoothDevice.ACTION_NAME_CHANGED)) {
      try {
        // An extra of another type throws ClassCastException, and the broadcast is then ignored by
        // the catch below.
        BluetoothDevice device = (BluetoothDevice) intent.getExtras().get(BluetoothDevice.EXTRA_DEVICE);
        final String name = device.getName();
        if (name != null && name.startsWith("MELNOVO #")) {
          final AdapterSettings entry = new AdapterSettings();
          entry.kind = 1;
          // The text after the 9-character prefix is parsed as hex, e.g. "1A" gives 26.
          entry.serial = Integer.parseInt(name.substring(9), 16);
          // MAC address read as a hex number
          entry.address = Long.parseLong(device.getAddress().replace(":", ""), 16);
          // Duplicates are found by serial and address together, so an ACTION_NAME_CHANGED for a
          // device already listed adds nothing. A suffix that is not hex throws
          // NumberFormatException and the device is skipped.
          boolean found = false;
          for (int i = 0; i < adapter.devices.size(); i++) {
            AdapterSettings other = adapter.devices.get(i);
            if (entry.serial == other.serial && entry.address == other.address) {
              found = true;
            }
          }
          if (!found) {
            adapter.devices.add(entry);
            adapter.notifyDataSetChanged();
          }
        }
      } catch (ClassCastException e) {
        return;
      } catch (NumberFormatException e) {
        return;
      }
    }
  }

}
