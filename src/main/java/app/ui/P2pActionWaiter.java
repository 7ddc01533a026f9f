/*
 * Reports a Wi-Fi P2P action's outcome to threads waiting on the shared ResultHolder, writing
 * result and ready and waking them while holding its lock.
 */
package app.ui;

import android.net.wifi.p2p.WifiP2pManager;

final class P2pActionWaiter implements WifiP2pManager.ActionListener {

    private WifiP2pController owner;
    private final ResultHolder lock;

    P2pActionWaiter(WifiP2pController controller, ResultHolder holder) {
        owner = controller;
        lock = holder;
    }

    @Override // android.net.wifi.p2p.WifiP2pManager.ActionListener
    public void onSuccess() {
        synchronized(lock) {
            lock.result = true;
            lock.ready = true;
            lock.notifyAll();
        }
    }

    @Override // android.net.wifi.p2p.WifiP2pManager.ActionListener
    public void onFailure(int reasonCode) {
        synchronized(lock) {
            // The reason code is not kept; waiters see only result false with ready true.
            lock.result = false;
            lock.ready = true;
            lock.notifyAll();
        }
    }
}
