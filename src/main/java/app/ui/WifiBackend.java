/*
 * Base class for the Wi-Fi links. It picks a concrete link by mode and keeps one static,
 * process-wide list of scan listeners. The subclasses call the notify methods when scan results,
 * peers or discovery state change, and all three reach every listener the same way. The default
 * scan and discovery methods return -1 or empty lists, so a link supports them only if it
 * overrides them. init passes the application to both link types.
 */
package app.ui;

import com.melnovo.MelnovoApplication;

import java.util.ArrayList;

/**
 * Common base of the Wi-Fi links: WifiP2pController (Wi-Fi Direct) and WifiNetworkController
 * (a Wi-Fi network). Status codes as in the subclasses: 0 ok, -1 unavailable, -2 refused, -3 timeout.
 */
public abstract class WifiBackend
{
    public interface ScanListener
    {
        void updateDevices();
    }

    /** What connect needs and what it fills in (ipv4Address, little-endian packed). */
    public static final class ConnectRequest
    {
        public long macAddress;
        public String ssid;
        public String pin;
        public int ipv4Address;
    }

    /** A Wi-Fi Direct peer (address, name, status) or a scan result (bssid, ssid, type 3). */
    public static final class Peer
    {
        public String address;
        public String name;
        public String bssid;
        public String ssid;
        public int status;
        public int type;
    }

    /**
     * Shared by every link and guarded by its own monitor in add, remove and notify.
     */
    private static final ArrayList<ScanListener> listeners = new ArrayList<ScanListener>();

    public static void init(MelnovoApplication app)
    {
        WifiP2pController.init(app);
        WifiNetworkController.init(app);
    }

    /** Mode 0 gives the Wi-Fi Direct link, 1 the Wi-Fi network link, others none. */
    public static WifiBackend create(int mode)
    {
        switch (mode)
        {
            case 0:
                return new WifiP2pController(false);
            case 1:
                return new WifiNetworkController();
            default:
                return null;
        }
    }

    public static void addListener(ScanListener listener)
    {
        synchronized (listeners)
        {
            // Adding the same listener twice keeps a single entry.
            if (!listeners.contains(listener)) listeners.add(listener);
        }
    }

    public static void removeListener(ScanListener listener)
    {
        synchronized (listeners)
        {
            listeners.remove(listener);
        }
    }

    private static void notifyListeners()
    {
        ArrayList<ScanListener> copy;
        synchronized (listeners)
        {
            // Listeners are called on a copy outside the lock, so updateDevices may add or remove
            // listeners without a ConcurrentModificationException and without holding other
            // threads back.
            copy = new ArrayList<ScanListener>(listeners);
        }
        for (ScanListener listener : copy) listener.updateDevices();
    }

    static void notifyScanResults()
    {
        notifyListeners();
    }

    static void notifyPeersChanged()
    {
        notifyListeners();
    }

    static void notifyDiscoveryStopped()
    {
        notifyListeners();
    }

    /** 0x001122334455 gives "00:11:22:33:44:55". */
    public static String macToString(long mac)
    {
        // Each shift takes one byte, most significant first; any bits above the low 48 are
        // ignored.
        return String.format("%02x:%02x:%02x:%02x:%02x:%02x", (mac >> 40) & 0xff, (mac >> 32) & 0xff,
                (mac >> 24) & 0xff, (mac >> 16) & 0xff, (mac >> 8) & 0xff, mac & 0xff);
    }

    public static String formatBssid(long bssid)
    {
        return macToString(bssid);
    }

    public abstract int connect(ConnectRequest request);

    public abstract void disconnect(ConnectRequest request);

    /**
     * No capability flags by default; subclasses override this to report what they support.
     */
    public int getCapabilities()
    {
        return 0;
    }

    public int startScan()
    {
        return -1;
    }

    protected ArrayList<Peer> getScanResults()
    {
        return new ArrayList<Peer>();
    }

    public int startDiscovery()
    {
        return -1;
    }

    public int stopDiscovery()
    {
        return -1;
    }

    protected ArrayList<Peer> getPeers()
    {
        return new ArrayList<Peer>();
    }

    /** The peer with this lowercase address, or null. */
    final Peer findPeer(String address)
    {
        ArrayList<Peer> peers = getPeers();
        // Synchronizes on the list object that getPeers returns. address must be non-null, and
        // matching is exact, so its case must match the stored address.
        if (peers == null) return null;
        synchronized (peers)
        {
            for (Peer peer : peers)
            {
                if (address.equals(peer.address)) return peer;
            }
        }
        return null;
    }

    /** The peer's status (0 connected .. 4 unavailable); 4 when the peer is not listed. */
    final int peerStatus(String address)
    {
        Peer peer = findPeer(address);
        return peer != null ? peer.status : 4;
    }
}
