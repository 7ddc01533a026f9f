/*
 * Signals the end of a Wi-Fi P2P action on a shared ResultHolder: each callback fills in result
 * and ready and calls notifyAll while locked on it.
 */
package app.ui;

import android.net.wifi.p2p.WifiP2pManager;

final class P2pActionWaiterWithCode implements WifiP2pManager.ActionListener {

    private final ResultHolder lock;
    private WifiP2pController owner;
    private final int code = 11;


    P2pActionWaiterWithCode(WifiP2pController controller, ResultHolder holder) {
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
        // Ready is set on failure too, so a waiter stops waiting whichever way the action ends;
        // the reason code is dropped.
        synchronized(lock) {
            lock.result = false;
            lock.ready = true;
            lock.notifyAll();
        }
    }
}
