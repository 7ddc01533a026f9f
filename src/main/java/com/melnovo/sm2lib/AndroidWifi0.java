/*
 * Native code drives one WifiBackend session at a time through the nativeCb_ methods.
 * nativeCb_open stores the MAC address, device id and PIN and creates the session. Later calls
 * rebuild a ConnectRequest from these values with buildInfo, and a successful connect keeps the
 * IPv4 address it reports.
 */
package com.melnovo.sm2lib;

import com.melnovo.MelnovoApplication;

import app.ui.WifiBackend;

public class AndroidWifi0
{
	private WifiBackend session;
	
	private int ipv4Address;

	private long macAddress;
	
	private int deviceId;

	private int pin;
	
	public static native int findIPV4ByMac(long macAddress);
	
	private static native void nativeRegister();

	public static void init(MelnovoApplication application)
	{
		WifiBackend.init(application);
		
		nativeRegister();
	}

	private WifiBackend.ConnectRequest buildInfo()
	{
		WifiBackend.ConnectRequest connectRequest = new WifiBackend.ConnectRequest();
		
		connectRequest.macAddress = macAddress;
		
		// The SSID suffix is the device id in upper-case hex, so a deviceId of 255 gives
		// "DIRECT-DIAGBOX-#FF".
		connectRequest.ssid = "DIRECT-DIAGBOX-#"+Integer.toHexString(deviceId).toUpperCase();
		connectRequest.pin = Integer.toString(pin);
		
		return connectRequest;
	}
	
	public int nativeCb_open(int socketHighBits, long macAddress, int deviceId, int pin)
	{
		if (session != null)
		{
			return 6;		// a session is already open
		}
		
		this.macAddress = macAddress;
		
		this.deviceId = deviceId;
		
		this.pin = pin;
		
		session = WifiBackend.create(socketHighBits);
		
		if (session != null)
		{
			return 0;
		}
		
		return 1;
	}
	
	public void nativeCb_close()
	{
		if (session != null)
		{
			WifiBackend.ConnectRequest connectInfo = buildInfo();
			
			session.disconnect(connectInfo);
			
			// Clearing the session lets a later nativeCb_open succeed; disconnect and enterSleep
			// keep the session.
			session = null;
		}
	}
	
	public int nativeCb_connect()
	{
		if (session == null)
		{
			return 6;
		}
		
		// Reset first so that a failed connect leaves 0 for nativeCb_getIPV4Address rather than an
		// old address.
		ipv4Address = 0;
		
		WifiBackend.ConnectRequest connectInfo = buildInfo();
		
		int connectResult;
		
		if ((connectResult = session.connect(connectInfo)) == 0)
		{
			ipv4Address = connectInfo.ipv4Address;
		}
		
		if (connectResult == 0) return 0;
		
		// Any non-zero backend result is reported as 9.
		return 9;
	}
	
	public int nativeCb_getIPV4Address()
	{
		return ipv4Address;
	}
	
	public void nativeCb_disconnect()
	{
		if (session != null)
		{
			WifiBackend.ConnectRequest connectInfo = buildInfo();
			
			session.disconnect(connectInfo);
		}
	}
	
	public void nativeCb_enterSleep()
	{
		if (session != null)
		{
			WifiBackend.ConnectRequest connectInfo = buildInfo();
			
			session.disconnect(connectInfo);
		}
	}
	
	public void nativeCb_setAlwaysTurnOffBluetooth(boolean dummy)
	{
		// intentionally ignored
	}
}
