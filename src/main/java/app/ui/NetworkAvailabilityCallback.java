/*
 * Reports the outcome of a network request to a thread waiting on a shared ResultHolder. On
 * availability it binds the whole process to the new network and stores the DHCP server address in
 * choice. It then sets result true and ready under the holder's lock and wakes every waiter. On
 * unavailability it sets result false and ready, and wakes them the same way.
 */
package app.ui;

import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;

final class NetworkAvailabilityCallback extends ConnectivityManager.NetworkCallback {

	private WifiNetworkController connector;
	private final ResultHolder waitState;

	NetworkAvailabilityCallback(WifiNetworkController connector, ResultHolder waitState) {
		this.connector = connector;
		this.waitState = waitState;
	}

	@Override
	public final void onAvailable(Network network) {
		super.onAvailable(network);
		WifiNetworkController.connectivityManager.bindProcessToNetwork(network);
		this.waitState.choice = WifiNetworkController.dhcpServerIpOf(network);
		// A zero from dhcpServerIpOf falls back to the serverAddress in WifiManager's current DHCP
		// info.
		if (this.waitState.choice == 0) {
			DhcpInfo dhcpInfo = WifiNetworkController.wifiManager.getDhcpInfo();
			this.waitState.choice = dhcpInfo.serverAddress;
		}
		synchronized (this.waitState) {
			this.waitState.result = true;
			this.waitState.ready = true;
			this.waitState.notifyAll();
		}
	}

	@Override
	public final void onUnavailable() {
		synchronized (this.waitState) {
			this.waitState.result = false;
			this.waitState.ready = true;
			this.waitState.notifyAll();
		}
	}
}
