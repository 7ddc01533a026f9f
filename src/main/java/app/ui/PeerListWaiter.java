/*
 * Forwards a received peer list to WifiP2pController.peerListener, then marks the shared
 * ResultHolder ready with a true result and wakes every thread waiting on its monitor.
 */
package app.ui;

import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

final class PeerListWaiter implements WifiP2pManager.PeerListListener {

	private WifiP2pController host;
	private final ResultHolder state;

	PeerListWaiter(WifiP2pController host, ResultHolder state) {
		this.host = host;
		this.state = state;
	}

	@Override
	public final void onPeersAvailable(WifiP2pDeviceList peers) {
		// Forwarding comes first, so a waiter resumes only after the peers have been handed on.
		WifiP2pController.peerListener.onPeersAvailable(peers);
		synchronized (this.state) {
			this.state.result = true;
			this.state.ready = true;
			this.state.notifyAll();
		}
	}
}
