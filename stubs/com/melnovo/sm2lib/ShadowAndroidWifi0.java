package com.melnovo.sm2lib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native engine: AndroidWifi0's registration and its address lookup by MAC
 * (the engine's ARP table), which knows the stand-in adapter only.
 */
@Implements(AndroidWifi0.class)
public class ShadowAndroidWifi0 {
    @Implementation
    protected static void nativeRegister() {
        AdapterLinks.registered |= 4;
    }

    @Implementation
    protected static int findIPV4ByMac(long macAddress) {
        return macAddress == AdapterLinks.P2P_MAC ? AdapterLinks.P2P_IPV4 : 0;
    }
}
