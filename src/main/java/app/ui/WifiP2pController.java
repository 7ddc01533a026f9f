/*
 * Implements the Wi-Fi backend on the platform WifiP2pManager. The manager, channel, peer list and
 * discovery state are all static and are set up once by init. A broadcast receiver keeps the
 * shared peer list and discovery state current, and connect reads both while it waits. connect
 * runs a blocking sequence: refresh peers, discover for up to 10 s if the target is unknown, send
 * a WPS keypad connection, poll until the peer reports connected, then find the group owner's IPv4
 * address. Statuses are 0 on success, -1 without a manager, -2 on failure and -3 when a wait runs
 * out.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.MacAddress;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;

import com.melnovo.MelnovoApplication;
import com.melnovo.sm2lib.AndroidWifi0;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;

/** Системный Wi-Fi Direct на основе WifiP2pManager.
*/
public final class WifiP2pController extends WifiBackend
{
    private final int groupOwnerIntent;

    /** Время ожидания смены состояния устройства при подключении, в миллисекундах.
    */
    private static int connectTimeoutMs = 20000;

    /** Время ожидания IPv4 адреса устройства после подключения к группе, в миллисекундах.
    */
    private static int infoTimeoutMs = 10000;

    private static WifiP2pManager manager;
    private static WifiP2pManager.Channel channel;
    /**
     * Shared by every discoverPeers call; its failure callback marks discovery as failed.
     */
    private static DiscoveryActionListener actionListener;

    /** Состояние обнаружения.
    * -1 - ошибка.
    * 0 - не выполняется.
    * 1 - выполняется.
    */
    private static int discoveryState;

    /**
     * Package-visible so the receiver can ask for peers asynchronously; each answer rebuilds the
     * shared peers list.
     */
    static PeerListHandler peerListener;
    private static P2pStateReceiver stateReceiver;
    /**
     * Rebuilt whole by PeerListHandler under its own lock and returned live by getPeers.
     */
    private static ArrayList<Peer> peers;

    public static void init(MelnovoApplication app)
    {
        // Returns at once when a manager already exists; after a failed attempt, calling again
        // retries.
        if (manager != null) return;

        // Catching NoClassDefFoundError means a platform without the P2P classes ends up with a
        // null manager instead of a crash.
        try
        {
            manager = (WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE);

            if (manager != null)
            {
                channel = manager.initialize(app, app.getMainLooper(), null);
            }

            actionListener = new DiscoveryActionListener();
            peerListener = new PeerListHandler();
            peers = new ArrayList<Peer>();
            stateReceiver = new P2pStateReceiver();
        }
        catch (NoClassDefFoundError e)
        {
        }

        // If any piece is missing, the core handles are cleared, so manager stays null and the
        // methods that check it return -1.
        if ((manager == null)
        ||  (channel == null)
        ||  (actionListener == null)
        ||  (peerListener == null)
        ||  (peers == null)
        ||  (stateReceiver == null))
        {
            actionListener = null;

            if (channel != null)
            {
                channel.close();
            }

            channel = null;
            manager = null;
            peerListener = null;
        }

        if (manager != null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

            // The receiver is registered only with a working manager, since its handlers use
            // manager and channel.
            app.registerReceiver(stateReceiver, intentFilter);
        }
    }

    @Override
    public final int startDiscovery()
    {
        if (manager == null) return -1;

        synchronized (manager)
        {
            // Set before discoverPeers so that a later failure callback can change it to -1. The
            // lock is shared with the listener and the receiver.
            discoveryState = 1;
            manager.discoverPeers(channel, actionListener);
        }

        return 0;
    }

    @Override
    public final int stopDiscovery()
    {
        if (manager == null) return -1;

        boolean wasRunning = false;

        synchronized (manager)
        {
            // Only a running discovery counts, so the notification below fires once even if the
            // receiver also sees the stop.
            if (discoveryState == 1)
            {
                wasRunning = true;
                discoveryState = 0;
            }

            try
            {
                // Catching NoSuchMethodError lets platforms without stopPeerDiscovery still reset
                // the state.
                manager.stopPeerDiscovery(channel, null);
            }
            catch (NoSuchMethodError e)
            {
            }
        }

        // Уведомляем об остановке обнаружения, только если оно выполнялось.
        if (wasRunning) notifyDiscoveryStopped();

        return 0;
    }

    @Override
    protected final ArrayList<Peer> getPeers()
    {
        // Returns the live shared list, not a copy; PeerListHandler changes it under
        // synchronized(peers).
        return peers;
    }

    private int requestPeers()
    {
        if (manager == null) return -1;

        // Blocks until PeerListWaiter releases the holder. Callbacks arrive on the main looper
        // given to initialize, so waiting on that same thread would hold them back. Returns 0
        // whatever the wait yields.
        ResultHolder mutex = new ResultHolder();
        manager.requestPeers(channel, new PeerListWaiter(this, mutex));
        mutex.awaitResult();
        return 0;
    }

    private int requestConnectionInfo(GroupInfo groupInfo)
    {
        if (manager == null) return -1;

        // Fills groupInfo through ConnectionInfoCallback and waits for it; a 0 result only means a
        // manager existed.
        ResultHolder mutex = new ResultHolder();
        manager.requestConnectionInfo(channel, new ConnectionInfoCallback(this, groupInfo, mutex));
        mutex.awaitResult();
        return 0;
    }

    private boolean setWifiP2pChannels()
    {
        boolean result = false;

        // Скрытый метод API, вызывается через отражение.
        try
        {
            Method setWifiP2pChannels = manager.getClass().getMethod(
                "setWifiP2pChannels", WifiP2pManager.Channel.class,
                int.class, int.class, WifiP2pManager.ActionListener.class);

            // Any reflection or invocation exception is printed and yields false; otherwise the
            // waiter's result is returned.
            ResultHolder mutex = new ResultHolder();
            setWifiP2pChannels.invoke(manager, channel, 0, 11, new P2pActionWaiterWithCode(this, mutex));
            result = mutex.awaitResult();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public final int connect(ConnectRequest request)
    {
        int status = 0;
        // Refreshes the peer list first so findPeer sees current devices; the returned status is
        // not checked.
        requestPeers();

        String deviceAddress = macToString(request.macAddress);

        // An unknown target starts discovery and polls every 333 ms for up to 10 s (10000 ms times
        // 1000000 ns). A failed start leaves status -1 and skips the loop, and a timeout gives -3.
        if (findPeer(deviceAddress) == null)
        {
            status = startDiscovery();

            Peer device = null;
            Deadline timeout = new Deadline();
            timeout.startNanos = System.nanoTime();
            timeout.timeoutNanos = 10000 * 1000000L;

            while ((device == null)
            &&     (status == 0))
            {
                device = findPeer(deviceAddress);
                
                if (device == null)
                {
                    if (timeout.pause(333) == false)
                    {
                        status = -3;
                    }
                }
            }

            if ((status == 0)
            &&  (findPeer(deviceAddress) == null))
            {
                status = -2;
            }
        }

        if (status == 0)
        {
            ConnectParams connectParams = new ConnectParams();
            connectParams.deviceAddress = deviceAddress;
            connectParams.attempts = 0;
            connectParams.pin = request.pin;
            connectParams.groupOwnerIntent = groupOwnerIntent;

            if (manager == null)
            {
                status = -1;
            }
            else
            {
                // Peers are requested again so peerStatus reflects the current state. A peer
                // already at status 0 (connected) skips the connect request.
                status = requestPeers();
            }

            if ((status == 0)
            &&  (peerStatus(connectParams.deviceAddress) != 0))
            {
                WifiP2pConfig config;

                // Below Android Q the plain constructor is used after limiting channels; Q and
                // later build the config with the 2.4 GHz band.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                {
                    setWifiP2pChannels();

                    config = new WifiP2pConfig();
                    config.deviceAddress = connectParams.deviceAddress;
                }
                else
                {
                    WifiP2pConfig.Builder builder = new WifiP2pConfig.Builder();
                    builder.setGroupOperatingBand(WifiP2pConfig.GROUP_OWNER_BAND_2GHZ); // диапазон 2,4 ГГц
                    builder.setDeviceAddress(MacAddress.fromString(connectParams.deviceAddress));
                    config = builder.build();
                }

                config.groupOwnerIntent = connectParams.groupOwnerIntent;

                // The request's PIN is passed through WPS in keypad mode.
                config.wps.pin = connectParams.pin;
                config.wps.setup = WpsInfo.KEYPAD;

                ResultHolder mutex = new ResultHolder();
                manager.connect(channel, config, new P2pActionNotifier(this, mutex));

                // If the connect request is rejected, status becomes -2 with no waiting.
                if (mutex.awaitResult())
                {
                    Deadline timeout = new Deadline();
                    timeout.startNanos = System.nanoTime();
                    timeout.timeoutNanos = connectTimeoutMs * 1000000L;
                    int newPeerStatus;
                    // Starts at 4 (unavailable in PeerListHandler's mapping), so any other first
                    // status restarts the deadline. Each change of status restarts the 20 s
                    // window, so the timeout counts from the last change: 3 then 1 after 5 s gives
                    // up 20 s after that change. The loop ends when peerStatus reaches 0.
                    int watchedPeerStatus = 4;

                    while ((status == 0)
                    &&     ((newPeerStatus = peerStatus(connectParams.deviceAddress)) != 0))
                    {
                        if (watchedPeerStatus != newPeerStatus)
                        {
                            watchedPeerStatus = newPeerStatus;
                            timeout.startNanos = System.nanoTime();
                        }
                        else if (timeout.pause(133) == false)
                        {
                            status = -3;
                        }
                    }

                    // A timeout cancels the pending connection and waits for the cancel to finish.
                    if ((status != 0)
                    &&  (manager != null))
                    {
                        mutex = new ResultHolder();
                        manager.cancelConnect(channel, new P2pActionWaiter(this, mutex));
                        mutex.awaitResult();
                    }
                }
                else
                {
                    status = -2;
                }
            }
        }

        if (status == 0)
        {
            GroupInfo groupInfo = new GroupInfo();
            status = requestConnectionInfo(groupInfo);

            // A client polls connection info every 133 ms for up to 10 s until the owner address
            // appears. The group owner skips this step and relies on the MAC lookup below.
            if ((status == 0)
            &&  (groupInfo.isGroupOwner == false))
            {
                Deadline timeout = new Deadline();
                timeout.startNanos = System.nanoTime();
                timeout.timeoutNanos = infoTimeoutMs * 1000000L;

                while ((groupInfo.groupOwnerAddress == null)
                &&     (((status = requestConnectionInfo(groupInfo)) != 0)
                ||      (timeout.pause(133))))
                {
                }

                if ((status == 0)
                &&  (groupInfo.groupOwnerAddress != null))
                {
                    byte[] rawIpAddress = groupInfo.groupOwnerAddress.getAddress();

                    if ((rawIpAddress != null)
                    &&  (rawIpAddress.length == 4))
                    {
                        request.ipv4Address = (((rawIpAddress[0] & 0xff) <<  0)
                                            |  ((rawIpAddress[1] & 0xff) <<  8)
                                            |  ((rawIpAddress[2] & 0xff) << 16)
                                            |  ((rawIpAddress[3] & 0xff) << 24));
                    }
                }
            }

            // Fallback when connection info gave no address: polls AndroidWifi0.findIPV4ByMac with
            // the request's MAC every 133 ms for up to 10 s, returning -3 on timeout.
            if ((status == 0)
            &&  (request.ipv4Address == 0))
            {
                Deadline timeout = new Deadline();
                timeout.startNanos = System.nanoTime();
                timeout.timeoutNanos = infoTimeoutMs * 1000000L;

                do
                {
                    request.ipv4Address = AndroidWifi0.findIPV4ByMac(request.macAddress);
                    
                    if ((request.ipv4Address == 0)
                    &&  (timeout.pause(133) == false))
                    {
                        status = -3;
                    }
                }
                while ((status == 0)
                &&     (request.ipv4Address == 0));
            }
        }

        // Success without an address is reported as -2.
        if ((status == 0)
        &&  (request.ipv4Address == 0))
        {
            status = -2;
        }

        return status;
    }

    @Override
    public final void disconnect(ConnectRequest request)
    {
        // Removes the current group without using request and without waiting for the result.
        if (manager != null)
        {
            manager.removeGroup(channel, null);
        }
    }

    protected WifiP2pController(boolean fromSystem)
    {
        super();

        // Becomes WifiP2pConfig.groupOwnerIntent: 15 (strongest wish to own the group) with
        // fromSystem, else 0.
        groupOwnerIntent = fromSystem ? 15 : 0;
    }

    static final class DiscoveryActionListener implements WifiP2pManager.ActionListener
    {
        @Override
        public final void onSuccess()
        {
        }

        @Override
        public final void onFailure(int reason)
        {
            // Marks discovery as failed only while it was running, so a stop that already set 0 is
            // not overwritten. Locks manager, like startDiscovery and stopDiscovery.
            synchronized (manager)
            {
                if (discoveryState == 1)
                {
                    discoveryState = -1;
                }
            }
        }
    }

    static final class PeerListHandler implements WifiP2pManager.PeerListListener
    {
        @Override
        public final void onPeersAvailable(WifiP2pDeviceList peerList)
        {
            Collection<WifiP2pDevice> devices = peerList.getDeviceList();
            Peer peer;

            // The list is cleared and refilled under its lock, so readers holding the same lock
            // never see a half-built list.
            synchronized (peers)
            {
                peers.clear();

                for (WifiP2pDevice device : devices)
                {
                    peer = new Peer();
                    // Addresses are lowercased so stored entries share one letter case.
                    peer.address = device.deviceAddress.toLowerCase();
                    peer.name = device.deviceName;

                    // Platform statuses map to 0 connected, 1 invited, 2 failed (also for any
                    // unknown value), 3 available and 4 unavailable; connect waits for 0.
                    switch (device.status)
                    {
                        case WifiP2pDevice.AVAILABLE:
                            peer.status = 3;
                            break;

                        case WifiP2pDevice.CONNECTED:
                            peer.status = 0;
                            break;

                        case WifiP2pDevice.FAILED:
                            peer.status = 2;
                            break;

                        case WifiP2pDevice.INVITED:
                            peer.status = 1;
                            break;

                        case WifiP2pDevice.UNAVAILABLE:
                            peer.status = 4;
                            break;

                        default:
                            peer.status = 2;
                            break;
                    }

                    peers.add(peer);
                }
            }

            // Listeners are notified after the lock is released.
            notifyPeersChanged();
        }
    }

    static final class P2pStateReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (action.equals(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION))
            {
                switch (intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1))
                {
                    case WifiP2pManager.WIFI_P2P_STATE_ENABLED:
                        break;

                    case WifiP2pManager.WIFI_P2P_STATE_DISABLED:
                        break;
                }
            }
            else if (action.equals(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION))
            {
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1);

                switch (state)
                {
                    case WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED:
                        break;

                    case WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED:
                        // A stop reported by the system while the state is 1 resets it and
                        // notifies once. If stopDiscovery already reset it, nothing is sent.
                        synchronized (manager)
                        {
                            if ((discoveryState == 1)
                            &&  (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED))
                            {
                                discoveryState = 0;
                                notifyDiscoveryStopped();
                            }
                        }
                        break;
                }
            }
            else if (action.equals(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION))
            {
            }
            else if (action.equals(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION))
            {
                // A peer change triggers an asynchronous refresh through peerListener, which
                // rebuilds peers.
                manager.requestPeers(channel, peerListener);
            }
            else if (action.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
            {
                WifiP2pInfo wifiP2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                WifiP2pGroup p2pGroupInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
            }
        }
    }

    /**
     * Holds the values connect uses to build the WifiP2pConfig.
     */
    static final class ConnectParams
    {
        public String deviceAddress;
        public String pin;
        public int attempts;
        public int groupOwnerIntent;
    }

    /**
     * Filled by ConnectionInfoCallback; connect reads isGroupOwner and groupOwnerAddress.
     */
    static final class GroupInfo
    {
        public boolean isGroupOwner;
        public boolean groupFormed;
        public InetAddress groupOwnerAddress;
    }
}
