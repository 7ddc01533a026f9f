package app.ui;

import java.util.ArrayList;

/**
 * A Wi-Fi transport to the adapter (Wi-Fi Direct or a Wi-Fi network), chosen by kind.
 */
public abstract class WifiBackend {

	public interface ScanListener {
		void updateDevices();
	}

	public static final class ConnectRequest {
		public long macAddress;
		public String ssid;
		public String pin;
	}

	public static final class Peer {
		public String address;
		public String name;
	}

	/** The backends by kind, registered when the Wi-Fi link is set up. */
	static final WifiBackend[] backends = new WifiBackend[2];
	private static final ArrayList<ScanListener> listeners = new ArrayList<ScanListener>();

	public static WifiBackend create(int kind) {
		return backends[kind];
	}

	public static void addListener(ScanListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public static void removeListener(ScanListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public abstract int connect(ConnectRequest request);

	public abstract void disconnect(ConnectRequest request);

	public abstract int start();

	public abstract void stop();

	public abstract ArrayList<Peer> getPeers();
}
