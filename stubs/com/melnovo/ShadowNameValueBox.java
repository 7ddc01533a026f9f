package com.melnovo;

import com.melnovo.stub.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native engine (absent): NameValueBox's natives (value changes reach it).
 */
@Implements(NameValueBox.class)
public class ShadowNameValueBox {
	@Implementation
	protected static int jniOnValueChanged(long callbackHandle, long lookupHandle, double newValue, String text) {
		Engine.valueChanges++;
		return 0;
	}
}
