package com.melnovo.sm2lib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native engine: AndroidUsb1's registration with the engine. */
@Implements(AndroidUsb1.class)
public class ShadowAndroidUsb1 {
    @Implementation
    protected static void nativeRegister() {
        AdapterLinks.registered |= 2;
    }

    @Implementation
    protected static void nativeUnregister() {
        AdapterLinks.registered &= ~2;
    }
}
