package com.melnovo.sm2lib;

import static org.robolectric.util.reflector.Reflector.reflector;

import app.ui.WifiNetworkController;
import app.ui.WifiP2pController;

import com.melnovo.MelnovoApplication;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Stands in for the native engine: AndroidWifi0's registration and its address lookup by MAC
 * (the engine's ARP table), which knows the stand-in adapter only.
 */
@Implements(AndroidWifi0.class)
public class ShadowAndroidWifi0 {
    /**
     * Each Robolectric test starts the application again in the same class loader, where a real
     * process would start afresh: the Wi-Fi links' static state is cleared before the real init.
     */
    @Implementation
    protected static void init(MelnovoApplication app) {
        ReflectionHelpers.setStaticField(WifiP2pController.class, "manager", null);
        ReflectionHelpers.setStaticField(WifiNetworkController.class, "wifiManager", null);
        ShadowAdapterP2p.forget();
        // The real AndroidWifi0.init still runs through the direct call, so this stub only adds
        // the clearing of static state before it.
        reflector(Wifi0.class).init(app);
    }

    @ForType(AndroidWifi0.class)
    interface Wifi0 {
        @Static
        @Direct
        void init(MelnovoApplication app);
    }

    @Implementation
    protected static void nativeRegister() {
        AdapterLinks.registered |= 4;
    }

    @Implementation
    protected static int findIPV4ByMac(long macAddress) {
        return macAddress == AdapterLinks.P2P_MAC ? AdapterLinks.P2P_IPV4 : 0;
    }
}
