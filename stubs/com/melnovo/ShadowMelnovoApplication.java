package com.melnovo;

import com.melnovo.stub.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the native engine (absent): MelnovoApplication's jni* methods, answered by the
 * engine model in com.melnovo.stub.Engine.
 */
@Implements(MelnovoApplication.class)
public class ShadowMelnovoApplication extends ShadowApplication {
	@RealObject
	private MelnovoApplication app;

	@Implementation
	protected void jniOnCreate() {
		// A new application is a new process: the previous one's engine thread gets no activity
		// again, so what it still posts is skipped (UiThreadRunner) and it waits for good.
		MelnovoApplication previous = Engine.app;
		if (previous != null)
			synchronized (previous.lock) {
				previous.currentActivity = null;
			}
		// Nor has a new process a report mounted (a previous test may have left one so).
		ReflectionHelpers.setStaticField(com.melnovo.report.Report.class, "fsHandle", 0L);
		Engine.app = app;
	}

	@Implementation
	protected void jniOnTerminate() {
	}

	@Implementation
	protected void jniOnPreferenceChange() {
		com.melnovo.sm2lib.AdapterLinks.powerSaving = app.nativeCb_getPreferenceBool(0);
	}

	@Implementation
	protected void jniNameValueBoxResultCallBack(long callbackHandle, long lookupHandle, double value, String text) {
		Engine.lastValue = value;
		Engine.lastText = text;
	}

	@Implementation
	protected void jniOnMenuItemSelected(long menuRef, int itemId) {
		Engine.select(menuRef, itemId);
	}
}
