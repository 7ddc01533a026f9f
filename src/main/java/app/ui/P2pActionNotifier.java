/*
 * Turns a Wi-Fi P2P action result into a signal on a shared ResultHolder. Each callback sets
 * result, then ready, and calls notifyAll while holding the holder's monitor, so a thread waiting
 * on it sees both fields once it wakes.
 */
package app.ui;

import android.net.wifi.p2p.WifiP2pManager;

final class P2pActionNotifier implements WifiP2pManager.ActionListener {

    private WifiP2pController owner;
    private final ResultHolder lock;

    P2pActionNotifier(WifiP2pController controller, ResultHolder holder) {
        owner = controller;
        lock = holder;
    }

    @Override // android.net.wifi.p2p.WifiP2pManager.ActionListener
    public final void onSuccess() {
        synchronized(lock) {
            lock.result = true;
            lock.ready = true;
            lock.notifyAll();
        }
    }

    @Override // android.net.wifi.p2p.WifiP2pManager.ActionListener
    public final void onFailure(int reason) {
        synchronized(lock) {
            lock.result = false;
            lock.ready = true;
            lock.notifyAll();
        }
    }
}
