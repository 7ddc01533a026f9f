package com.melnovo;

import com.melnovo.stub.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the native engine (absent): NativeThread.nativeThreadProc, the engine's main loop.
 */
@Implements(NativeThread.class)
public class ShadowNativeThread {
	@RealObject
	private NativeThread thread;

	@Implementation
	protected void nativeThreadProc() {
		Engine.mainLoop((MelnovoApplication) ReflectionHelpers.getField(thread, "application"));
	}
}
