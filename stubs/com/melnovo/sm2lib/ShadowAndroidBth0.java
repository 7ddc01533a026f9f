package com.melnovo.sm2lib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native engine: AndroidBth0's registration with the engine. */
@Implements(AndroidBth0.class)
public class ShadowAndroidBth0 {
    @Implementation
    protected static void nativeRegister() {
        AdapterLinks.registered |= 1;
    }

    @Implementation
    protected static void nativeUnregister() {
        AdapterLinks.registered &= ~1;
    }
}
