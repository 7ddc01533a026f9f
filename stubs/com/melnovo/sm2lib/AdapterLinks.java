/*
 * Backs the "Connect adapter" leaf. connect picks the transport from preference 10 (0 USB, 1
 * Bluetooth, 2 Wi-Fi), opens and connects it, reads one result, closes it, and returns a line of
 * text that run shows in a message box. For USB it first plugs a fake device into Robolectric's
 * ShadowUsbManager. For Bluetooth, playAdapter runs a daemon thread on the shadow socket that
 * reads each 4-byte header and takes the payload length from bytes 1 and 2, low byte first. It
 * sets byte 3 to bytes 0–2 plus 0x55 (0x21+0x55+2 = 0x78 here) and echoes the header and payload.
 * Wi-Fi prints the address low byte first, so P2P_IPV4 reads 192.168.49.1.
 */
package com.melnovo.sm2lib;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.melnovo.MelnovoApplication;
import com.melnovo.stub.Engine;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Stands in for the native engine: its connect to the adapter. It reads the chosen interface from
 * the preferences, as the engine does, and drives that transport's nativeCb_* methods. The
 * adapter itself is played plainly: its names and addresses are here, its Bluetooth replies in
 * {@link #playAdapter}.
 */
public final class AdapterLinks implements Runnable {
    /** Bits 1, 2, 4: AndroidBth0, AndroidUsb1, AndroidWifi0 registered with the engine. */
    public static int registered;
    /** Power saving as the engine last read it, on jniOnPreferenceChange. */
    public static boolean powerSaving = true;

    public static final String BT_NAME = "MELNOVO #1A";
    public static final String BT_ADDRESS = "00:11:22:33:44:55";
    public static final String P2P_NAME = "DIRECT-MELNOVO-#1A3";
    public static final String P2P_ADDRESS = "02:11:22:33:44:66";
    public static final long P2P_MAC = 0x021122334466L;
    public static final int P2P_IPV4 = 192 | 168 << 8 | 49 << 16 | 1 << 24;
    public static final int USB_VENDOR = 0x20A2, USB_PRODUCT = 0x0001;

    /** The "Connect adapter" leaf: connects and shows the outcome in a message box. */
    public void run() {
        try {
            Engine.app.nativeCb_messageBox(Engine.text(connect(Engine.app)), 0, 0);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Connects through the chosen transport, exchanges one request and returns the outcome. */
    public static String connect(MelnovoApplication app) throws InterruptedException {
        switch (app.nativeCb_getPreferenceUlong(10)) {
            case 0: {
                plugUsb(app);
                AndroidUsb1 usb = new AndroidUsb1();
                int result = usb.nativeCb_open(ByteBuffer.allocate(0));
                if (result == 0) result = usb.nativeCb_reconnect();
                int fd = usb.nativeCb_getFd();
                usb.nativeCb_disconnect();
                usb.nativeCb_close();
                return "USB: " + (result == 0 ? "connected, fd " + fd : "error " + result);
            }
            case 1: {
                AndroidBth0 bt = new AndroidBth0();
                bt.nativeCb_setAlwaysTurnOffBluetooth(app.nativeCb_getPreferenceBool(3));
                int result = bt.nativeCb_open(app.nativeCb_getPreferenceLongLong(6));
                if (result == 0) result = bt.nativeCb_reconnect();
                int reply = 0;
                if (result == 0) {
                    playAdapter(ReflectionHelpers.<BluetoothSocket>getField(bt, "socket"));
                    byte[] frame = new byte[64];
                    frame[0] = 0x21;
                    frame[1] = 2;
                    frame[4] = 0x01;
                    frame[5] = 0x0C;
                    reply = bt.nativeCb_request(frame);
                    if (app.nativeCb_getPreferenceBool(0)) bt.nativeCb_enterSleep();
                }
                bt.nativeCb_close();
                return "Bluetooth: " + (result == 0 ? "connected, reply of " + reply + " bytes" : "error " + result);
            }
            case 2: {
                AndroidWifi0 wifi = new AndroidWifi0();
                int result = wifi.nativeCb_open(app.nativeCb_getPreferenceUlong(12), app.nativeCb_getPreferenceLongLong(6),
                        app.nativeCb_getPreferenceUlong(7), app.nativeCb_getPreferenceUlong(11));
                if (result == 0) result = wifi.nativeCb_connect();
                int ip = wifi.nativeCb_getIPV4Address();
                wifi.nativeCb_disconnect();
                wifi.nativeCb_close();
                return "Wi-Fi: " + (result == 0 ? "connected to " + (ip & 0xff) + "." + (ip >> 8 & 0xff) + "."
                        + (ip >> 16 & 0xff) + "." + (ip >>> 24) : "error " + result);
            }
            default:
                return "No adapter chosen";
        }
    }

    /** The adapter on the USB host: one interface with a bulk endpoint each way, permission granted. */
    static void plugUsb(Context app) {
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface itf = new UsbInterface(0, 0, null, 255, 0, 0);
        itf.setEndpoints(new Parcelable[] {out, in});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 50);
        configuration.setInterfaces(new Parcelable[] {itf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", USB_VENDOR, USB_PRODUCT, 255, 0, 0, null, null,
                "1.0", new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        ShadowUsbManager usb = Shadow.extract(app.getSystemService(UsbManager.class));
        usb.addOrUpdateUsbDevice(device, true);
    }

    /** The adapter's side of the Bluetooth socket: each request frame gets its payload back. */
    static void playAdapter(BluetoothSocket socket) {
        final ShadowBluetoothSocket shadow = Shadow.extract(socket);
        Thread peer = new Thread() {
            @Override
            public void run() {
                try {
                    InputStream in = shadow.getOutputStreamSink();
                    OutputStream out = shadow.getInputStreamFeeder();
                    byte[] head = new byte[4];
                    while (in.read(head, 0, 4) == 4) {
                        byte[] payload = new byte[(head[1] & 0xff) | (head[2] & 0xff) << 8];
                        for (int n = 0; n < payload.length; ) n += in.read(payload, n, payload.length - n);
                        head[3] = (byte) (head[0] + 0x55 + head[1] + head[2]);
                        out.write(head);
                        out.write(payload);
                        out.flush();
                    }
                } catch (Exception e) {
                    // the socket closed
                }
            }
        };
        peer.setDaemon(true);
        peer.start();
    }
}
