package com.melnovo.sm2lib;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Stands in for the adapter (a Wi-Fi Direct device) on Robolectric's Wi-Fi P2P host: discovery
 * finds it, and a connect makes it the group owner at the stand-in address.
 */
@Implements(WifiP2pManager.class)
public class ShadowAdapterP2p extends ShadowWifiP2pManager {
    private static final WifiP2pDevice peer = new WifiP2pDevice();

    /** Forgets the peer that a discovery found. */
    static void forget() {
        peer.deviceAddress = null;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void peersChanged(int status) {
        peer.deviceName = AdapterLinks.P2P_NAME;
        peer.deviceAddress = AdapterLinks.P2P_ADDRESS;
        peer.status = status;
        // The intent has no EXTRA_P2P_DEVICE_LIST, which Android adds to this broadcast, so
        // receivers must call requestPeers to see the peer.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
    }

    private static void succeed(final WifiP2pManager.ActionListener listener) {
        if (listener != null) post(new Runnable() {
            public void run() {
                listener.onSuccess();
            }
        });
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        // Discovery reports success every time, and the peer appears at once, with no scan.
        succeed(listener);
        peersChanged(peer.deviceAddress == null ? WifiP2pDevice.AVAILABLE : peer.status);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        // Always reports success, whatever the state; Android can report failure here.
        succeed(listener);
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel c, final WifiP2pManager.PeerListListener listener) {
        ArrayList<WifiP2pDevice> list = new ArrayList<WifiP2pDevice>();
        if (peer.deviceAddress != null) list.add(new WifiP2pDevice(peer));
        final WifiP2pDeviceList peers = ReflectionHelpers.callConstructor(WifiP2pDeviceList.class,
                ReflectionHelpers.ClassParameter.from(ArrayList.class, list));
        post(new Runnable() {
            public void run() {
                listener.onPeersAvailable(peers);
            }
        });
    }

    @Implementation
    protected void connect(WifiP2pManager.Channel c, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        try {
            info.groupOwnerAddress = InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 49, 1});
        } catch (java.net.UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        setConnectionInfo(c, info);
        super.connect(c, config, listener);
        peersChanged(WifiP2pDevice.CONNECTED);
    }
}
