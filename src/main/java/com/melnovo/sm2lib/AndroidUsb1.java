/*
 * Finds one USB device by a fixed vendor and product id, gets user permission for it, and opens
 * and claims its first interface so native code can get the connection's file descriptor. The
 * static register() sets up a shared permission PendingIntent and a receiver for its result.
 * claimDevice blocks on that PendingIntent's monitor until the receiver reports back. If setup
 * fails, usbManager stays null, and every later open returns 22.
 */
package com.melnovo.sm2lib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.melnovo.MelnovoApplication;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

public class AndroidUsb1 {
    private static UsbManager usbManager;
    private UsbDeviceConnection connection;
    private static final String ACTION_USB_PERMISSION = "com.melnovo.USB_PERMISSION";
    private static PendingIntent permissionIntent;
    private static UsbPermissionReceiver permissionReceiver;
    /**
     * Result of the last permission request. Both flags are read and written only while holding
     * permissionIntent's monitor.
     */
    private static boolean permissionReceived;
    private static boolean permissionGranted;

    private static native void nativeRegister();
    private static native void nativeUnregister();

    /**
     * On API level S and later, the intent is made explicit to this package and the PendingIntent
     * is mutable, so the system can add the device and grant extras. On O and later, the receiver
     * is registered as exported so it gets that system broadcast.
     */
    public static void register(MelnovoApplication app) {
        try {
            usbManager = (UsbManager)app.getSystemService(Context.USB_SERVICE);
            if(usbManager == null)
                return;
            usbManager.getDeviceList();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                permissionIntent = PendingIntent.getBroadcast(app, 0, new Intent(ACTION_USB_PERMISSION).setPackage(app.getPackageName()), PendingIntent.FLAG_MUTABLE);
            else
                permissionIntent = PendingIntent.getBroadcast(app, 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter usbFilter = new IntentFilter();
            usbFilter.addAction(ACTION_USB_PERMISSION);
            permissionReceiver = new UsbPermissionReceiver();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                app.registerReceiver(permissionReceiver, usbFilter, Context.RECEIVER_EXPORTED);
            else
                app.registerReceiver(permissionReceiver, usbFilter);
            System.loadLibrary("com.melnovo.sm2lib");
            nativeRegister();
        }
        catch(NoSuchMethodError e) {
            usbManager = null;
            e.getMessage();
        }
        catch(NoClassDefFoundError e) {
            usbManager = null;
            e.getMessage();
        }
        catch(NullPointerException e) {
            usbManager = null;
            e.getMessage();
        }
    }

    /**
     * Does nothing if register never finished. It clears usbManager so later opens return 22.
     */
    public static void unregister(MelnovoApplication app) {
        try {
            if(usbManager == null)
                return;
            nativeUnregister();
            app.unregisterReceiver(permissionReceiver);
            permissionReceiver = null;
            usbManager = null;
        }
        catch(NoSuchMethodError e) {
            e.getMessage();
        }
        catch(NoClassDefFoundError e) {
            e.getMessage();
        }
    }

    static final class UsbPermissionReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Records the grant, treats a grant without a device as refused, and wakes the thread
            // waiting in claimDevice. It does this under the same monitor that thread waits on.
            if(ACTION_USB_PERMISSION.equals(action)) {
                synchronized(this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    synchronized(permissionIntent) {
                        permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                        if(permissionGranted && device == null)
                            permissionGranted = false;
                        permissionReceived = true;
                        permissionIntent.notify();
                    }
                }
            }
        }
    }

    /**
     * Only reports whether USB is available (0) or not (22); the device itself is found and opened
     * later in claimDevice.
     */
    public int nativeCb_open(ByteBuffer devName) {
        if(usbManager == null)
            return 22;
        return 0;
    }

    /**
     * Returns 0 once the device's interface 0 is claimed. Returns 9 when the device is absent,
     * lacks bulk IN and OUT endpoints, or cannot be opened or claimed, and 10 when permission is
     * refused. Any earlier connection is closed first.
     */
    private int claimDevice() {
        if(connection != null) {
            connection.close();
            connection = null;
        }
        HashMap<String, UsbDevice> devList = usbManager.getDeviceList();
        UsbDevice device = null;
        Iterator<UsbDevice> devListIterator = devList.values().iterator();
        // Look for the scanner by its vendor and product id
        do {
            // Walks the device list until the ids match. An exhausted list sets device to null and
            // breaks before the null device's ids would be read.
            if(!devListIterator.hasNext()) {
                device = null;
                break;
            }
            device = devListIterator.next();
        }
        while(device.getVendorId() != 0x20A2 || device.getProductId() != 0x0001);
        if(device == null)
            return 9;
        if(!usbManager.hasPermission(device)) {
            // Block until the permission broadcast arrives
            synchronized(permissionIntent) {
                permissionReceived = false;
                permissionGranted = false;
                usbManager.requestPermission(device, permissionIntent);
                while(!permissionReceived) {
                    try {
                        permissionIntent.wait();
                    }
                    catch(InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                if(!permissionGranted)
                    return 10;
            }
        }
        UsbInterface theInterface = device.getInterface(0);
        UsbEndpoint sendEP = null, rcvEP = null;
        // Keeps the last bulk OUT and bulk IN endpoints of interface 0. They are only checked to
        // exist.
        for(int k = 0; k < theInterface.getEndpointCount(); k++) {
            UsbEndpoint ep = theInterface.getEndpoint(k);
            if(ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                switch(ep.getDirection()) {
                    case UsbConstants.USB_DIR_OUT:
                        sendEP = ep;
                    break;
                    case UsbConstants.USB_DIR_IN:
                        rcvEP = ep;
                    break;
                }
            }
        }
        if(sendEP == null || rcvEP == null)
            return 9;
        connection = usbManager.openDevice(device);
        if(connection == null)
            return 9;
        // claimInterface is forced, which lets Android detach a kernel driver. A failed claim
        // closes the connection again so no half-open connection is kept.
        if(!connection.claimInterface(theInterface, true)) {
            connection.close();
            connection = null;
            return 9;
        }
        return 0;
    }

    /**
     * Turns a missing USB API at runtime into 22 instead of an error reaching native code.
     */
    public int nativeCb_reconnect() {
        int result;
        try {
            result = claimDevice();
        }
        catch(NoSuchMethodError e) {
            e.getMessage();
            result = 22;
        }
        catch(NoClassDefFoundError e) {
            e.getMessage();
            result = 22;
        }
        return result;
    }

    public void nativeCb_disconnect() {
        try {
            if(connection != null) {
                connection.close();
                connection = null;
            }
        }
        catch(NoSuchMethodError e) {
            e.getMessage();
        }
        catch(NoClassDefFoundError e) {
            e.getMessage();
        }
    }

    /**
     * Returns -1 when no device is claimed, or when the call fails with a missing API.
     */
    public int nativeCb_getFd() {
        int result = -1;
        try {
            if(connection != null)
                result = connection.getFileDescriptor();
        }
        catch(NoSuchMethodError e) {
            e.getMessage();
        }
        catch(NoClassDefFoundError e) {
            e.getMessage();
        }
        return result;
    }

    /**
     * Same as nativeCb_disconnect; both can be called repeatedly, because the connection is nulled
     * after closing.
     */
    public void nativeCb_close() {
        try {
            if(connection != null) {
                connection.close();
                connection = null;
            }
        }
        catch(NoSuchMethodError e) {
            e.getMessage();
        }
        catch(NoClassDefFoundError e) {
            e.getMessage();
        }
    }
}
