/*
 * Keeps the list of Bluetooth devices offered in a choice dialog and runs the discovery scan that
 * fills it. hasSelection clears the list, registers a BluetoothStateReceiver on the application
 * context, and then either starts discovery or turns the radio on and leaves the start to the
 * receiver. stopScan undoes this registration. The receiver reads and writes devices, adapter,
 * restoreEnabled and waitingForEnable directly. A non-null adapter marks a running scan.
 */
package app.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Choice list of the Bluetooth devices found by discovery.
 */
public final class BluetoothDeviceAdapter extends DialogFactory2.ChoiceAdapter {

  /**
   * One receiver instance is kept, so stopScan unregisters the same object that hasSelection
   * registered.
   */
  private final BluetoothStateReceiver receiver = new BluetoothStateReceiver(this);
  /**
   * Filled by the receiver, which adds an entry only when its serial and address pair is not
   * already listed.
   */
  final ArrayList<AdapterSettings> devices = new ArrayList<AdapterSettings>();
  private final Context context;
  /**
   * Set in hasSelection and cleared in stopScan, so it is non-null only while a scan is running.
   */
  BluetoothAdapter adapter;
  /**
   * waitingForEnable marks that this scan called enable() and is waiting for the radio to come on.
   * restoreEnabled is set when stopScan turns such a radio off again, and the receiver reads it
   * when it sees STATE_OFF.
   */
  boolean restoreEnabled, waitingForEnable;

  BluetoothDeviceAdapter(Context c) {
    context = c;
  }

  @Override
  public final int getCount() {
    return devices.size();
  }

  @Override
  public final Object getItem(int position) {
    return devices.get(position);
  }

  @Override
  public final long getItemId(int position) {
    return position;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = View.inflate(context, android.R.layout.select_dialog_singlechoice, null);
    }
    ((TextView) convertView).setText(String.format("#%X", devices.get(position).serial));
    return convertView;
  }

  @Override
  public final boolean isMultiple() {
    // True while a scan holds the adapter.
    return adapter != null;
  }

  @Override
  public final boolean hasSelection() {
    boolean started = false;
    if (adapter != null) {
      stopScan();
    } else {
      // getDefaultAdapter returns null on hardware without Bluetooth; the list is then only
      // cleared and false is returned.
      adapter = BluetoothAdapter.getDefaultAdapter();
    }
    devices.clear();
    // Resets the inherited selection so that no old index points into the cleared list.
    selectedIndex = -1;
    this.notifyDataSetChanged();
    if (adapter != null) {
      IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
      filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
      filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
      filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
      filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
      // This registration is matched by the unregister in stopScan, which uses the same
      // application context.
      context.getApplicationContext().registerReceiver(receiver, filter);
      waitingForEnable = false;
      if (adapter.getState() == BluetoothAdapter.STATE_ON) {
        started = adapter.startDiscovery();
      } else {
        // Discovery is started by the receiver once Bluetooth is on.
        waitingForEnable = true;
        adapter.enable();
        // This reports success when only enable() was requested; discovery starts later, when the
        // receiver sees STATE_ON with waitingForEnable set.
        started = true;
      }
      // If startDiscovery refused, stopScan unregisters the receiver and clears adapter, so
      // isMultiple returns false again.
      if (!started) {
        stopScan();
      }
    }
    return started;
  }

  final void stopScan() {
    if (adapter != null) {
      adapter.cancelDiscovery();
      context.getApplicationContext().unregisterReceiver(receiver);
      // Only a radio that this scan switched on is switched off here, and only if it is not
      // already off.
      if (waitingForEnable && adapter.getState() != BluetoothAdapter.STATE_OFF) {
        adapter.disable();
        restoreEnabled = true;
      }
      // Clearing adapter ends the scan as isMultiple sees it, and makes any later stopScan call do
      // nothing.
      adapter = null;
    }
  }

  @Override
  public final void onSelectionChanged() {
    // Choosing an entry ends any scan that is still running.
    stopScan();
  }
}
