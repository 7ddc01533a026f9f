/*
 * Copies the group-owner flag, formed flag and owner address of a Wi-Fi P2P connection into the
 * shared group info, then marks the shared result holder ready with result true and wakes every
 * thread waiting on it.
 */
package app.ui;

import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

final class ConnectionInfoCallback implements WifiP2pManager.ConnectionInfoListener {

    private WifiP2pController owner;


    private final WifiP2pController.GroupInfo groupInfo;
    private final ResultHolder resultHolder;

    ConnectionInfoCallback(WifiP2pController owner, WifiP2pController.GroupInfo groupInfo,
        ResultHolder resultHolder) {

        this.owner = owner;
        this.groupInfo = groupInfo;
        this.resultHolder = resultHolder;
    }

    public final void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo) {
        this.groupInfo.isGroupOwner = wifiP2pInfo.isGroupOwner;
        this.groupInfo.groupFormed = wifiP2pInfo.groupFormed;
        this.groupInfo.groupOwnerAddress = wifiP2pInfo.groupOwnerAddress;

        // groupInfo is filled before this lock is taken, so a waiter that wakes by reacquiring the
        // holder's lock also sees those fields.
        synchronized (resultHolder) {
            resultHolder.result = true;
            resultHolder.ready = true;
            resultHolder.notifyAll();
        }
    }
}
