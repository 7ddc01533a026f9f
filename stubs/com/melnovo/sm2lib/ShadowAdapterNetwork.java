package com.melnovo.sm2lib;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

import java.net.Inet4Address;
import java.net.InetAddress;

/**
 * Stands in for the adapter (a Wi-Fi access point) on Robolectric's connectivity host: a request
 * for its network gets the network, whose DHCP server is the adapter at the stand-in address.
 */
@Implements(ConnectivityManager.class)
public class ShadowAdapterNetwork extends ShadowConnectivityManager {
    @Implementation
    protected void requestNetwork(NetworkRequest request, final ConnectivityManager.NetworkCallback callback) {
        super.requestNetwork(request, callback);
        final Network network = ShadowNetwork.newInstance(7);
        LinkProperties properties = new LinkProperties();
        try {
            properties.setDhcpServerAddress((Inet4Address) InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 4, 1}));
        } catch (java.net.UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        setLinkProperties(network, properties);
        // Android follows onAvailable with onCapabilitiesChanged and onLinkPropertiesChanged; this
        // stub posts onAvailable alone.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onAvailable(network);
            }
        });
    }
}
