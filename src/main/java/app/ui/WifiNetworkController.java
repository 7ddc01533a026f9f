/*
 * Collects Wi-Fi scan results and connects to an access point given its BSSID, SSID and
 * passphrase, using platform Wi-Fi and connectivity services kept in static fields that init fills
 * once. A broadcast receiver rebuilds the shared scanResults list under its lock and then notifies
 * listeners. Below Android Q, connect writes and enables a saved WPA-PSK configuration and polls
 * connection and DHCP state. From Q on it files a network request and waits on a ResultHolder that
 * NetworkAvailabilityCallback fills. Both paths put an IPv4 address in request.ipv4Address and
 * return 0 or a negative code, and disconnect undoes what its matching path set up.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import com.melnovo.MelnovoApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class WifiNetworkController extends WifiBackend {
    /**
     * Rebuilds the shared peer list from the Wi-Fi manager's latest scan each time the
     * scan-results broadcast arrives.
     */
    static final class ScanResultsReceiver extends BroadcastReceiver {
        private ScanResultsReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                List<ScanResult> results;
                results = wifiManager.getScanResults();
                // Clearing and refilling happen under the list's own monitor, so a reader that
                // locks the same list never sees it half built.
                synchronized (scanResults) {
                    scanResults.clear();
                    for (final ScanResult result : results) {
                        final WifiBackend.Peer peer;
                        peer = new WifiBackend.Peer();
                        peer.bssid = result.BSSID;
                        peer.ssid = result.SSID;
                        // Every peer built from a scan gets type 3, with BSSID and SSID copied as
                        // the scan reports them.
                        peer.type = 3;
                        scanResults.add(peer);
                    }
                }
            }
            // Runs after any broadcast that reaches this receiver, even when the list was not
            // touched; the filter registered in init only admits the scan-results action.
            notifyScanResults();
        }
    }

    /**
     * These static fields are shared by all instances and filled by init; until then wifiManager
     * is null and the public calls return early.
     */
    static ScanResultsReceiver scanReceiver;

    static WifiManager wifiManager;
    static ConnectivityManager connectivityManager;
    /**
     * getScanResults hands out this same list object, so callers see later rebuilds.
     */
    static ArrayList<WifiBackend.Peer> scanResults;

    /**
     * Per-instance callback for the Q-and-later request, kept so a later connect or disconnect can
     * unregister it; null when no request is outstanding.
     */
    private NetworkAvailabilityCallback networkCallback;

    /** Takes the system's Wi-Fi and connectivity managers and listens for scan results. */
    public static void init(MelnovoApplication app) {
        // A second call returns at once, so the managers are fetched and the receiver registered a
        // single time per process.
        if (wifiManager != null)
            return;
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        scanResults = new ArrayList<WifiBackend.Peer>();
        scanReceiver = new ScanResultsReceiver();
        app.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    @Override
    public final int getCapabilities() {
        // No capability bits are reported.
        return 0;
    }
    @Override
    protected final ArrayList<WifiBackend.Peer> getScanResults() {
        return scanResults;
    }
    @Override
    public final int startScan() {
        // -1 means init has not run and -2 that the platform refused to start a scan; results come
        // later through the receiver, not from this call.
        if (wifiManager == null)
            return -1;
        if (!wifiManager.startScan())
            return -2;
        return 0;
    }

    /**
     * Walks the saved networks and returns the first one whose BSSID matches (checked only when
     * bssid is nonzero) or whose SSID matches, or null when none does or when the saved list is
     * unavailable.
     */
    private static WifiConfiguration findConfiguration(long bssid,
                                                       String ssid) {
        WifiConfiguration configuration;
        List<WifiConfiguration> configurations;
        String _bssid, _ssid;

        if (wifiManager == null)
            return null;
        _bssid = formatBssid(bssid);
        _ssid = null;
        // Saved SSIDs are kept in double quotes, so the key is quoted the same way, e.g. MyNet
        // becomes "MyNet" before the exact, case-sensitive comparison.
        if (ssid != null)
            _ssid = "\"" + ssid + "\"";
        configurations = wifiManager.getConfiguredNetworks();
        // The list is null while Wi-Fi is off.
        if (configurations == null)
            return null;
        for (final Iterator<WifiConfiguration> i = configurations.iterator();
             i.hasNext();) {
            configuration = i.next();
            if (configuration != null && configuration.BSSID != null
                && bssid != 0L) {
                // BSSID text is compared without regard to case.
                if (configuration.BSSID.compareToIgnoreCase(_bssid) == 0)
                    return configuration;
            }
            if (configuration.SSID != null && _ssid != null) {
                if (configuration.SSID.compareTo(_ssid) == 0)
                    return configuration;
            }
        }
        return null;
    }
    /**
     * Disables and then deletes the saved network that findConfiguration picks; nothing happens
     * when no configuration matches.
     */
    private static void removeConfiguration(long bssid, String ssid) {
        WifiConfiguration configuration;

        if (wifiManager == null)
            return;
        configuration = findConfiguration(bssid, ssid);
        if (configuration != null) {
            wifiManager.disableNetwork(configuration.networkId);
            wifiManager.removeNetwork(configuration.networkId);
        }
    }

    /* Lets the network callback read the DHCP server address.  */
    static int dhcpServerIpOf(Network network) {
        return getDhcpServerIp(network);
    }

    /**
     * Returns the DHCP server address of the given network packed into an int, or 0 when the
     * looked-up method is absent, throws, or yields no address.
     */
    private static int getDhcpServerIp(Network network) {
        int value;
        Method method;
        Inet4Address server;
        byte[] bytes;
        LinkProperties linkProperties;

        value = 0;
        linkProperties = connectivityManager.getLinkProperties(network);

        try {
            /* Not public API, so look it up by reflection.  */
            method = linkProperties.getClass().getDeclaredMethod("getDhcpServerAddress");
            server = (Inet4Address) method.invoke(linkProperties);
            if (server == null)
                return 0;
            bytes = server.getAddress();
            value = (bytes[0] & 0xff)
                | (bytes[1] & 0xff) << 8
                | (bytes[2] & 0xff) << 16
                | (bytes[3] & 0xff) << 24;
        } catch (NoSuchMethodException
                 | IllegalAccessException
                 | IllegalArgumentException
                 | InvocationTargetException exception) {
            /* The address stays 0.  */
        }
        return value;
    }

    /**
     * Blocks until the link is up or a deadline passes, and fills request.ipv4Address on
     * success.
     */
    @Override
    public final int connect(ConnectRequest request) {
        WifiConfiguration configuration;
        WifiInfo connectionInfo;
        DhcpInfo info;
        SupplicantState state;
        WifiNetworkSpecifier.Builder specifierBuilder;
        WifiNetworkSpecifier specifier;
        NetworkRequest.Builder builder;
        NetworkRequest networkRequest;
        ResultHolder holder;

        // Before init there is no manager and the result is -1.
        if (wifiManager == null)
            return -1;

        // Below Q the code drives a saved WifiConfiguration through the Wi-Fi manager; from Q on
        // it asks the connectivity service for a network matching a specifier.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // result stays 0 while each step succeeds; -2 marks a failed add or enable, and -3 a
            // deadline whose pause returned false. networkId is the network removed if a later
            // step fails.
            int result = 0, networkId = -1;

            if (wifiManager == null)
                result = -1;

            if (result == 0) {
                networkId = -1;
                String _bssid = null, _ssid = null, requestedSsid = null;
                boolean validBssid = false, validSsid = false;

                /* First, check if the BSSID/SSID is already
                 * associated. If it is, reuse its network id.  */
                if (wifiManager == null) {
                    networkId = -1;
                } else {
                    connectionInfo = wifiManager.getConnectionInfo();
                    _bssid = connectionInfo.getBSSID();
                    _ssid = connectionInfo.getSSID();

                    if (request.ssid != null)
                        requestedSsid = "\"" + request.ssid + "\"";

                    if (_bssid != null && request.macAddress != 0L)
                        if (_bssid.compareToIgnoreCase(formatBssid(request.macAddress)) == 0)
                            validBssid = true;

                    if (_ssid != null && requestedSsid != null)
                        if (_ssid.compareTo(requestedSsid) == 0)
                            validSsid = true;

                    // A match on either BSSID or SSID is enough; the current network id is reused
                    // only while the supplicant is associating, authenticating, handshaking or
                    // completed, otherwise a fresh configuration is written.
                    if (validBssid || validSsid) {
                        state = connectionInfo.getSupplicantState();
                        switch (state) {
                        case ASSOCIATING:
                        case ASSOCIATED:
                        case AUTHENTICATING:
                        case FOUR_WAY_HANDSHAKE:
                        case GROUP_HANDSHAKE:
                        case COMPLETED:
                            networkId = connectionInfo.getNetworkId();
                            break;
                        default:
                            networkId = -1;
                            break;
                        }
                    }
                }

                /* If the SSID and BSSID don't match, create a new
                   configuration.  */
                if (networkId == -1) {
                    /* Remove the old configuration. */
                    removeConfiguration(request.macAddress, request.ssid);

                    /* Create a new configuration. */
                    configuration = new WifiConfiguration();
                    // SSID and passphrase are wrapped in double quotes, the form a saved
                    // configuration uses for a text SSID and an ASCII passphrase.
                    configuration.SSID = "\""+request.ssid+"\"";
                    configuration.BSSID = formatBssid(request.macAddress);
                    configuration.preSharedKey
                        = "\""+request.pin+"\"";
                    // Both WPA and WPA2 protocols are allowed with PSK key management, and CCMP
                    // and TKIP are both accepted as pairwise ciphers.
                    configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    configuration.priority = 0;

                    /* Connect to it. */
                    networkId = wifiManager.addNetwork(configuration);
                    // When addNetwork returns -1 the code falls back to an already saved
                    // configuration for the same BSSID or SSID; only if none exists does the step
                    // fail with -2.
                    if (networkId == -1) {
                        configuration
                            = findConfiguration(request.macAddress,
                                                request.ssid);
                        if (configuration != null) {
                            networkId = configuration.networkId;
                        } else {
                            result = -2;
                        }
                    }

                    if (result == 0) {
                        // Passing true makes this the network the platform tries to connect to.
                        if (!wifiManager.enableNetwork(networkId, true))
                            result = -2;
                    }

                    if (result == 0) {
                        Deadline deadline = new Deadline();
                        deadline.startNanos = System.nanoTime();
                        // 10,000,000,000 ns is 10 seconds, measured from startNanos.
                        deadline.timeoutNanos = 10000000000L;

                        // Polls with deadline.pause(333) between reads until the active network id
                        // equals networkId and the supplicant reports COMPLETED; a false return
                        // from pause ends the loop with -3.
                        do {
                            connectionInfo = wifiManager.getConnectionInfo();
                            if (!deadline.pause(333))
                                result = -3;

                            connectionInfo.getNetworkId();
                            connectionInfo.getIpAddress();
                            connectionInfo.getSSID();
                        } while (result == 0
                                 && (connectionInfo.getNetworkId() != networkId
                                     || (connectionInfo.getSupplicantState() != SupplicantState.COMPLETED)));
                    }
                }
            }

            /* Next, get the DHCP information. */
            if (result == 0) {
                Deadline deadline = new Deadline();
                deadline.startNanos = System.nanoTime();
                // The DHCP wait gets 20 seconds and stops early only when both the DHCP server
                // address and the device's own IP address are nonzero.
                deadline.timeoutNanos = 20000000000L;
                do {
                    connectionInfo = wifiManager.getConnectionInfo();
                    info = wifiManager.getDhcpInfo();
                    // The server address is written into the request on every pass, so after a
                    // failed wait it holds the last value read.
                    request.ipv4Address = info.serverAddress;
                    if (!deadline.pause(333))
                        result = -3;

                    connectionInfo.getIpAddress();
                } while (result == 0
                         && (request.ipv4Address == 0
                             || connectionInfo.getIpAddress() == 0));
            }

            if (result == 0 && request.ipv4Address == 0)
                result = -2;

            // Any failure once a network id is known removes that network, including one reused
            // from the current connection rather than added here.
            if (result != 0 && networkId != -1) {
                wifiManager.disableNetwork(networkId);
                wifiManager.removeNetwork(networkId);
            }

            return result;
        } else {
            int result;

            if (connectivityManager == null)
                return -1;
            specifierBuilder = new WifiNetworkSpecifier.Builder();
            specifierBuilder.setSsid(request.ssid);
            // formatBssid turns the numeric MAC into the text form that MacAddress.fromString
            // parses.
            specifierBuilder.setBssid(MacAddress.fromString(formatBssid(request.macAddress)));

            /* Now build the WPA-PSK specifier. */
            specifierBuilder.setWpa2Passphrase(request.pin);
            specifier = specifierBuilder.build();

            builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            builder.setNetworkSpecifier(specifier);
            networkRequest = builder.build();

            holder = new ResultHolder();

            /* Finally, cancel the old request and submit this
             * one. */
            if (networkCallback != null)
                connectivityManager.unregisterNetworkCallback(networkCallback);
            // The new callback gets this controller and the holder; its answer arrives as
            // holder.choice.
            networkCallback = new NetworkAvailabilityCallback(this, holder);
            connectivityManager.requestNetwork(networkRequest,
                                               networkCallback);

            result = 0;
            // awaitResult blocks the calling thread; false gives -3, otherwise holder.choice
            // becomes request.ipv4Address.
            if (!holder.awaitResult())
                result = -3;
            else
                /* Copy the server address from the result. */
                request.ipv4Address = holder.choice;

            if (result == 0 && request.ipv4Address == 0)
                result = -2;

            // On failure the request is withdrawn, the process binding cleared and the field
            // nulled, so the next connect starts with no callback registered.
            if (result != 0 && networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                connectivityManager.bindProcessToNetwork(null);
                networkCallback = null;
            }
            return result;
        }
    }

    @Override
    public final void disconnect(ConnectRequest request) {
        // Does nothing before init.
        if (wifiManager == null)
            return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Below Q the saved configuration matching the request's BSSID or SSID is removed.
            // From Q on the outstanding request is released, the process binding cleared, and the
            // reference dropped so a later connect does not unregister it again.
            this.removeConfiguration(request.macAddress, request.ssid);
        } else {
            if (networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                connectivityManager.bindProcessToNetwork(null);
                networkCallback = null;
            }
        }

    }
}
