/*
 * Connects to one Bluetooth device over RFCOMM for native code and exchanges framed
 * request/response packets with it, switching the adapter on and off as needed. The static
 * register() installs one broadcast receiver that serves every opened instance. Pairing requests
 * and adapter state changes are routed through the shared instances list to the matching or
 * waiting object. A session runs nativeCb_open, then nativeCb_reconnect (adapter wait, socket
 * creation, connect), then any number of nativeCb_request calls, and ends with nativeCb_disconnect
 * or nativeCb_close. Any failed read or write sets connectionBroken, which makes the next stream
 * close wait before the socket is reused.
 */
package com.melnovo.sm2lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.melnovo.MelnovoApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.UUID;

import app.ui.KeyUtils;
import app.ui.ResultHolder;
import app.ui.SocketCloserTask;

public class AndroidBth0 {

    /**
     * Counts the pairing requests answered for this device during the current connect attempt;
     * connectSocket resets it to 0 just before connect(), and the receiver never raises it past 3.
     */
    private int pairAttempts;
    private static BluetoothAdapter adapter = null;
    /**
     * Adapter state seen while no instance was waiting for a change: taken when the first instance
     * opens and updated by broadcasts. disableBluetooth reads it to decide whether to switch the
     * adapter off.
     */
    private static int adapterState = 0;
    private static BluetoothStateReceiver bluetoothReceiver = null;
    /**
     * Defaults to true, so disableBluetooth switches the adapter off whatever state it was first
     * found in.
     */
    private boolean alwaysTurnOff = true;
    private boolean sleeping;
    private boolean waitingForState;
    /**
     * Adapter states that the receiver queues only while waitingForState is true; its monitor also
     * guards waitingForState, and the receiver notifies on it.
     */
    private ArrayList<Integer> stateQueue = new ArrayList<>();
    /**
     * Set by writeBytes, readBytes and nativeCb_request on failure, and cleared only by
     * closeStreams, which waits 5 s before returning when it is set.
     */
    private boolean connectionBroken;
    private BluetoothDevice remoteDevice;
    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    // PIN used to confirm pairing requests from the scanner
    private final static byte[] pin = {'0', '0', '0', '0', '0', '0'};
    private final static UUID serviceUuid = UUID.fromString("00001200-0000-1000-8000-00805F9B34FB");
    /**
     * Every opened instance. The receiver scans it under its own monitor to deliver pairing and
     * state broadcasts, so adds and removes are made under the same lock.
     */
    private static ArrayList<AndroidBth0> instances = new ArrayList<>();
    /**
     * Socket creation method that last connected, shared by all instances; 0 means none has worked
     * yet. Once set, it is only ever replaced by another successful method from the search.
     */
    private static int lastWorkingMethod = 0;

    private static String stateName(int state) {
        switch(state) {
            case BluetoothAdapter.STATE_OFF:
                return "STATE_OFF";
            case BluetoothAdapter.STATE_TURNING_ON:
                return "STATE_TURNING_ON";
            case BluetoothAdapter.STATE_ON:
                return "STATE_ON";
            case BluetoothAdapter.STATE_TURNING_OFF:
                return "STATE_TURNING_OFF";
            default:
                return "UNDEFINED";
        }
    }


    private static native void nativeRegister();
    private static native void nativeUnregister();

    /**
     * With no default adapter, nothing is registered and adapter stays null, so nativeCb_open
     * later returns 13 and unregister does nothing. The native library is loaded before
     * nativeRegister, which is declared native and needs it.
     */
    public static void register(MelnovoApplication app) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        if(adapter == null)
            return;
        adapterState = adapter.getState();
        stateName(adapterState);
        IntentFilter btFilter = new IntentFilter();
        btFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        btFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);

        System.loadLibrary("com.melnovo.sm2lib");
        bluetoothReceiver = new BluetoothStateReceiver();
        app.registerReceiver(bluetoothReceiver, btFilter);
        nativeRegister();
    }

    /**
     * Undoes register in reverse order. Clearing adapter makes later nativeCb_open calls return 13
     * and nativeCb_close calls return at once.
     */
    public static void unregister(MelnovoApplication app) {
        if(adapter == null)
            return;
        nativeUnregister();
        app.unregisterReceiver(bluetoothReceiver);
        bluetoothReceiver = null;
        adapter = null;
    }

    private static final class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context ctx, Intent intent) {
            // Answers a pairing request only when it comes from a device some instance has opened,
            // and only while that instance's pairAttempts is below 3. Any other request is left
            // alone.
            if(BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
                String address;
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(device != null) {
                    // Answer the request only for an opened device, at most 3 times per connect attempt
                    boolean accept = false;
                    synchronized(instances) {
                        for (AndroidBth0 instance : instances) {
                            address = instance.remoteDevice.getAddress();
                            // Addresses match on exact string equality. The loop stops at the
                            // first matching instance, even when that instance has used up its
                            // attempts.
                            if (address.compareTo(device.getAddress()) == 0) {
                                if (instance.pairAttempts < 3) {
                                    instance.pairAttempts++;
                                    accept = true;
                                }
                                break;
                            }
                        }
                    }
                    if(!accept)
                        return;

                    // Sets the fixed PIN, confirms pairing and cancels user input by reflection.
                    // Any reflection error is swallowed, which leaves the request as the system
                    // shows it.
                    try {
                        device.getClass().getMethod("setPin", byte[].class).invoke(device, (Object)pin);
                        device.getClass().getMethod("setPairingConfirmation", boolean.class).invoke(device, true);
                        try {
                            device.getClass().getMethod("cancelPairingUserInput", boolean.class).invoke(device);
                        }
                        catch(NoSuchMethodException e) {
                            device.getClass().getMethod("cancelPairingUserInput").invoke(device);
                        }
                    }
                    catch(SecurityException e)               {}
                    catch(NoSuchMethodException e)           {}
                    catch(IllegalArgumentException e)        {}
                    catch(IllegalAccessException e)          {}
                    catch(InvocationTargetException e)       {}
                }
            }
            else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A state change goes to every instance that is currently waiting. It is recorded
                // in adapterState only when none is waiting, so states caused by this class's own
                // enable() calls are normally kept out of it.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                boolean delivered = false;
                synchronized(instances) {
                    for(AndroidBth0 instance : instances) {
                        synchronized(instance.stateQueue) {
                            if(instance.waitingForState) {
                                instance.stateQueue.add(state);
                                instance.stateQueue.notify();
                                delivered = true;
                            }
                        }
                    }
                    if(!delivered) {
                        adapterState = state;
                        stateName(state);
                    }
                }
            }
        }
    }

    private void disableBluetooth() {
        stateName(adapterState);
        if(adapter == null)
            return;
        // Example: with alwaysTurnOff false and adapterState STATE_ON, the adapter was already on
        // and is left on. If the recorded state was off or turning off, it is switched off again.
        if(alwaysTurnOff || adapterState == BluetoothAdapter.STATE_OFF || adapterState == BluetoothAdapter.STATE_TURNING_OFF) {
            adapter.disable();
        }
    }

    /**
     * Returns 0 once the adapter is STATE_ON, and 13 otherwise. It asks for enable() at most once,
     * then follows the queued broadcast states until a stable one arrives.
     */
    private int waitForAdapterReady() {
        if(adapter == null)
            return 13;
        int nextState;
        int result = 0;
        boolean enableRequested = false;
        nextState = adapter.getState();
        synchronized(stateQueue) {
            // Clears states left from an earlier wait so that stale transitions are not taken as
            // answers.
            stateQueue.clear();
        }

        // Turn the adapter on if needed and wait until it settles in a stable state
        do {
            synchronized(stateQueue) {
                waitingForState = true;
                stateName(nextState);
                switch(nextState) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                    case BluetoothAdapter.STATE_TURNING_OFF: {
                        waitingForState = true;
                    } break;
                    case BluetoothAdapter.STATE_ON: {
                        waitingForState = false;
                    } break;
                    // Off before any request: enable() is called, and waiting continues only if it
                    // returned true. Off a second time means enabling failed, so the loop stops
                    // and 13 is returned.
                    case BluetoothAdapter.STATE_OFF: {
                        if(!enableRequested) {
                            waitingForState = adapter.enable();
                            enableRequested = true;
                        }
                        else
                            waitingForState = false;
                    } break;
                    default: {
                        waitingForState = false;
                    }
                }
            }
            // The wait is on the same monitor the receiver uses to add states, so a state queued
            // after the flag was set is not lost. An interrupt ends the loop with the last known
            // state.
            if(waitingForState) {
                synchronized(stateQueue) {
                    while(stateQueue.isEmpty()) {
                        try {
                            stateQueue.wait();
                        } catch(InterruptedException e) {
                            waitingForState = false;
                            break;
                        }
                    }
                    if(!stateQueue.isEmpty())
                        nextState = stateQueue.remove(0);
                }
            }
        } while(waitingForState);
        if(nextState != BluetoothAdapter.STATE_ON) {
            result = 13;
        }
        return result;
    }

    /**
     * Closes output, input and socket, ignoring close errors, and nulls each field so a repeated
     * call does nothing. needRealDelay is computed first because the closes null the very fields
     * it checks.
     */
    private void closeStreams() throws InterruptedException {
        boolean needRealDelay = connectionBroken && (socket != null || outputStream != null || inputStream != null);

        if(outputStream != null) {
            try {
                outputStream.close();
            }
            catch(IOException e) {
            }
            outputStream = null;
        }
        if(inputStream != null) {
            try {
                inputStream.close();
            }
            catch(IOException e) {
            }
            inputStream = null;
        }
        if(socket != null) {
            try {
                socket.close();
            } catch(IOException e) {
            }
            socket = null;
        }
        if(needRealDelay) {
            // Give the stack time to release a broken connection
            Thread.sleep(5000);
        }
        connectionBroken = false;
    }

    /**
     * Returns 0 once a socket object has been created by the given method (1 to 4), 1 for an
     * unknown method, and 13 if creation throws. It only creates the socket and does not connect
     * it.
     */
    private int createSocket(int method) {
        int result = 13;
        try {
            switch(method) {
                case 1: {
                    socket = remoteDevice.createRfcommSocketToServiceRecord(serviceUuid);
                    result = 0;
                } break;
                case 2: {
                    // Methods 2 and 3 first call the service-record variant and discard its result
                    // and errors, then create the socket that is kept with the reflected channel-1
                    // variant.
                    try {
                        remoteDevice.createRfcommSocketToServiceRecord(serviceUuid);
                    }
                    catch(java.lang.Exception e) {}
                    socket = (BluetoothSocket) remoteDevice.getClass().getMethod("createRfcommSocket", int.class).invoke(remoteDevice, 1);
                    result = 0;
                } break;
                case 3: {
                    try {
                        remoteDevice.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class).invoke(remoteDevice, serviceUuid);
                    }
                    catch (java.lang.Exception e) {}
                    socket = (BluetoothSocket) remoteDevice.getClass().getMethod("createInsecureRfcommSocket", int.class).invoke(remoteDevice, 1);
                    result = 0;
                } break;
                case 4: {
                    socket = (BluetoothSocket) remoteDevice.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class).invoke(remoteDevice, serviceUuid);
                    result = 0;
                } break;
                default: {
                    result = 1;
                } break;
            }
        }
        catch(IOException e) {
        }
        catch(SecurityException e) {
        }
        catch(NoSuchMethodException e) {
        }
        catch(IllegalArgumentException e) {
        }
        catch(IllegalAccessException e) {
        }
        catch(InvocationTargetException e) {
        }
        return result;
    }

    /**
     * Connects the created socket under a 5 s SocketCloserTask. waitObject.result, read and
     * written under its monitor, records whether the attempt has already been marked finished on
     * either side. Returns 0 on success, 9 for a retryable failure, and 13 otherwise.
     */
    private int connectSocket() {
        Timer timer = new Timer();
        int result = 0;
        long attemptCreationTime = System.currentTimeMillis();
        long attemptFailureTime;
        String reason = null;
        boolean deviceCancelled = false;
        final ResultHolder waitObject = new ResultHolder();

        // Watchdog for a hanging connect(); waitObject.result marks the attempt as finished
        timer.schedule(new SocketCloserTask(this, waitObject, socket), 5000);
        try {
            try {
                pairAttempts = 0;
                socket.connect();
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
                // Even after a successful connect, if waitObject was already marked finished, the
                // attempt is reported as 9.
                synchronized(waitObject) {
                    if(waitObject.result)
                        result = 9;
                }
            } catch(NullPointerException e) {
                result = 13;
            } catch(IOException e) {

                // Failures are classified in order. Example: no pairing limit hit and no "Invalid
                // exchange", not cancelled, and failure 3500 ms after start gives 3500 > 3000, so
                // 9. The same failure after 800 ms without "Device or resource busy" gives 13.
                attemptFailureTime = System.currentTimeMillis();
                reason = e.getMessage();
                synchronized(waitObject) {
                    if(waitObject.result)
                        deviceCancelled = true;
                    waitObject.result = true;
                }
                if(pairAttempts >= 3) {
                    result = 13;
                }
                else if(reason != null && reason.contains("Invalid exchange")) {
                    result = 13;
                }
                else if(deviceCancelled) {
                    result = 9;
                }
                else if(attemptFailureTime - attemptCreationTime > 3000) {
                    result = 9;
                }
                else if(reason != null && reason.contains("Device or resource busy")) {
                    result = 9;
                }
                else
                    result = 13;
            }
        } finally {
            // Cancelling the timer and marking waitObject finished happen on every path, so a task
            // that has not yet run finds the attempt already done.
            timer.cancel();
            synchronized(waitObject) {
                waitObject.result = true;
            }
        }
        return result;
    }

    /**
     * Writes toWrite bytes from the start of buf. A missing stream or an IOException marks the
     * connection broken and returns false.
     */
    private boolean writeBytes(byte[] buf, int toWrite) {
        boolean connBroken = false;

        if(outputStream == null) {
            connBroken = true;
        }
        else {
            try {
                outputStream.write(buf, 0, toWrite);
            } catch(IOException e) {
                connBroken = true;
            }
        }
        if(connBroken)
            connectionBroken = true;
        return !connBroken;
    }

    /**
     * Fills buf[offset..offset+count) by polling available() every 10 ms. The 7000 ms budget
     * covers the whole call rather than each chunk, so a slow trickle of bytes can still time out.
     */
    private boolean readBytes(byte[] buf, int offset, int count) throws InterruptedException {
        boolean connBroken = false;
        int bytesRead, delayT = 10;
        int globalTimeout = 7000;  // 7 seconds.
        if(inputStream == null) {
            connBroken = true;
        }
        else {
            while(count > 0) {
                try {
                    while(inputStream.available() == 0) {
                        if(globalTimeout <= 0) {
                            connBroken = true;
                            break;
                        }
                        Thread.sleep(delayT);
                        globalTimeout -= delayT;
                    }
                    if(connBroken)
                        break;
                    // read() can return fewer bytes than asked for, so offset and count move by
                    // the amount actually read and the loop repeats.
                    bytesRead = inputStream.read(buf, offset, count);
                    offset += bytesRead;
                    count -= bytesRead;
                } catch(IOException e) {
                    connBroken = true;
                    break;
                }
            }
        }
        if(connBroken)
            connectionBroken = true;
        return !connBroken;
    }


    /**
     * Unpacks the low 48 bits into a colon-separated address. Example: 0x0011223344AA becomes
     * "00:11:22:33:44:AA". It registers this instance without connecting, and the adapter state is
     * sampled only when this is the first open instance.
     */
    public int nativeCb_open(long btAddressInteger) {
        String btAddress;
        if(adapter == null)
            return 13;

        btAddress = String.format("%02X:%02X:%02X:%02X:%02X:%02X", (byte)(btAddressInteger >> 40), (byte)(btAddressInteger >> 32),
                (byte)(btAddressInteger >> 24), (byte)(btAddressInteger >> 16), (byte)(btAddressInteger >> 8), (byte)(btAddressInteger));
        remoteDevice = adapter.getRemoteDevice(btAddress);
        synchronized(instances) {
            if(!instances.contains(this)) {
                if(instances.isEmpty()) {
                    adapterState = adapter.getState();
                    stateName(adapterState);
                }
                instances.add(this);
            }
        }
        return 0;
    }

    public void nativeCb_disconnect() throws InterruptedException {
        closeStreams();
        disableBluetooth();
    }

    /**
     * Disconnects, then removes this instance. The adapter is switched off once more only when the
     * last open instance goes, so a close without a prior open only disconnects.
     */
    public void nativeCb_close() throws InterruptedException {
        if(adapter == null)
            return;
        nativeCb_disconnect();
        synchronized(instances) {
            if(instances.remove(this)) {
                if(instances.isEmpty()) {
                    disableBluetooth();
                }
            }
        }
    }

    /**
     * Waits for the adapter, stops discovery, then connects. With no known working method, it
     * tries 3, 4, 2 and 1 in turn, each after a stream close and a 1 s pause. Otherwise it uses
     * only lastWorkingMethod.
     */
    public int nativeCb_reconnect() throws InterruptedException {
        int result;
        sleeping = false;
        if(!KeyUtils.isSuccess(result = waitForAdapterReady())) {
            return result;
        }
        adapter.cancelDiscovery();
        result = 13;
        if(lastWorkingMethod == 0) {
            // Try each socket creation method until one connects, then remember it
            boolean errorBusy = false;
            final int[] methodSequence = {
                    3, 4, 2, 1
            };

                for (int method : methodSequence) {
                closeStreams();
                Thread.sleep(1000);
                if(KeyUtils.isSuccess(result = createSocket(method))) {
                    result = connectSocket();
                }
                // A success remembers the method for every instance, and a result accepted by
                // KeyUtils.isFatal ends the search. A 9 is remembered so that the overall failure
                // can be reported as 9 instead of the last method's result.
                if(KeyUtils.isSuccess(result)) {
                    lastWorkingMethod = method;
                    break;
                }
                else if(KeyUtils.isFatal(result))
                    break;
                else if(result == 9)
                    errorBusy = true;
            }
            if(!KeyUtils.isSuccess(result) && errorBusy)
                result = 9;
        }
        else {
            // The known method is used alone. If it fails, lastWorkingMethod keeps its value, so
            // later reconnects use it again rather than searching.
            closeStreams();
            if(KeyUtils.isSuccess(result = createSocket(lastWorkingMethod))) {
                result = connectSocket();
            }
        }
        // After any failure, the half-open socket is released, and the 1 s pause spaces it from
        // the next attempt.
        if(!KeyUtils.isSuccess(result)) {
            closeStreams();
            Thread.sleep(1000);
        }
        return result;
    }

    /**
     * Repeated calls are ignored until nativeCb_reconnect clears sleeping. While sleeping,
     * nativeCb_request returns 0 without any I/O.
     */
    public void nativeCb_enterSleep() throws InterruptedException {
        if(sleeping)
            return;
        closeStreams();
        disableBluetooth();
        sleeping = true;
    }

    public void nativeCb_setAlwaysTurnOffBluetooth(boolean newValue) {
        boolean oldAlwaysTurnOffState = alwaysTurnOff;
        alwaysTurnOff = newValue;
        // Only a change from false to true while sleeping switches the adapter off at once. Other
        // changes take effect at the next disableBluetooth.
        if(sleeping && !oldAlwaysTurnOffState && alwaysTurnOff) {
            disableBluetooth();
        }
    }

    /**
     * Sends the packet in buf and reads the reply into the same buffer. Returns the total reply
     * length (4 plus payload), or 0 when sleeping or on any I/O or length failure.
     */
    public int nativeCb_request(byte[] buf) throws InterruptedException {
        int result = 0;
        if(sleeping)
            return result;

        // Header: [0] command, [1..2] little-endian payload length, [3] checksum
        buf[3] = (byte)(buf[0] + 0x55 + buf[1] + buf[2]);
        if(!writeBytes(buf, 4 + (buf[1] & 0xFF | (buf[2] & 0xFF) << 8))) {
            return result;
        }

        boolean match;
        // Reads 4 bytes at a time until a header's checksum matches, so non-matching 4-byte blocks
        // are dropped whole. Each read still shares readBytes' 7 s limit.
        do {
            if(!readBytes(buf, 0, 4)) {
                return result;
            }
            match = buf[3] == (byte)(buf[0] + 0x55 + buf[1] + buf[2]);
        } while(!match);

        int payloadLength = (buf[1] & 0xFF | (buf[2] & 0xFF) << 8);
        // A reply too long for buf is treated as a broken connection rather than overrunning the
        // buffer. Example: with a 64-byte buf, any payload over 60 bytes is rejected.
        if(payloadLength > buf.length - 4) {
            connectionBroken = true;
            return result;
        }
        if(!readBytes(buf, 4, payloadLength)) {
            return result;
        }
        result = 4 + payloadLength;
        return result;
    }
}
