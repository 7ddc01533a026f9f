/*
 * Calls back into the real K5TestInterfaceAndroidImpl by reflection. cb maps each boxed argument
 * to int, long, double or boolean, and anything else, null included, to String, while ask passes
 * only long or int. Each cycle adds 20 points 100 time units apart: the signal is
 * amplitude·sin(iπ/10), one full sine, and the response is 0.9 of it. With amplitude 2, point 5
 * gives 2.0 and 1.8. The table's last response is whatever nativeSetDATAPOINT last stored.
 */
package com.melnovo.sm3.k5test;

import com.melnovo.stub.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the native engine: the K5 test behind K5TestInterfaceAndroidImpl's natives. Its
 * create proc adds two parameters (a number and a "report failure" box), the cyclic option and two
 * live data items; its run proc, on the runner thread, measures a waveform scaled by the number
 * parameter, polls for abort, repeats while the cyclic box is checked, and ends with a result
 * table. Results: 0 ok, 10 aborted, -1 when the failure box is checked.
 */
@Implements(K5TestInterfaceAndroidImpl.class)
public class ShadowK5TestInterfaceAndroidImpl {
	static final long TEST_HANDLE = 0x5e57;
	static final long DATAPOINT_HANDLE = 0xda7a;
	/** Points per cycle and the pause between them. */
	static final int POINTS = 20, POINT_MS = 10;

	@RealObject K5TestInterfaceAndroidImpl test;
	double latestValue;

	private void cb(String name, Object... args) {
		ClassParameter<?>[] params = new ClassParameter<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			Object a = args[i];
			Class<?> type = a instanceof Integer ? int.class : a instanceof Long ? long.class
					: a instanceof Double ? double.class : a instanceof Boolean ? boolean.class : String.class;
			params[i] = ClassParameter.from(type, a);
		}
		ReflectionHelpers.callInstanceMethod(K5TestInterfaceAndroidImpl.class, test, name, params);
	}

	private <T> T ask(String name, Object... args) {
		ClassParameter<?>[] params = new ClassParameter<?>[args.length];
		for (int i = 0; i < args.length; i++)
			params[i] = args[i] instanceof Long ? ClassParameter.from(long.class, args[i]) : ClassParameter.from(int.class, args[i]);
		return ReflectionHelpers.callInstanceMethod(K5TestInterfaceAndroidImpl.class, test, name, params);
	}

	@Implementation
	protected long nativeCreate(long serviceHandle) {
		return TEST_HANDLE;
	}

	@Implementation
	protected String nativeGetDescriptionString(long serviceHandle) {
		return "Checks the sensor's response to a test signal.";
	}

	@Implementation
	protected String nativeGetConditionsString(long serviceHandle) {
		return "Ignition on, engine off.";
	}

	@Implementation
	protected String nativeGetSequenceString(long serviceHandle) {
		return "The signal is applied and the response measured.";
	}

	@Implementation
	protected int nativeCallUserCreateProc(long testHandle) {
		cb("nativeCb_setCommonSettings", true, false);
		cb("nativeCb_addInputParameter_spinValue", 1, Engine.text("Amplitude"), Engine.text("V"), 1, 0.0, 0.5, 10.0, 2.0);
		cb("nativeCb_addInputParameter_checkBox", 2, Engine.text("Report failure"), Engine.text(""), 1, false);
		cb("nativeCb_setLivedataMode", 0, 10000.0, 3);
		cb("nativeCb_addLivedataItem", 0, 0, Engine.text("Signal"), Engine.text("V"), 2, 2, -10.0, 10.0, true, true, false, false);
		cb("nativeCb_addLivedataItem", 1, 0, Engine.text("Response"), Engine.text("V"), 2, 2, -10.0, 10.0, false, false, false, false);
		return 0;
	}

	@Implementation
	protected void nativeSetDATAPOINT(long datapointHandle, long timestamp, double value) {
		latestValue = value;
	}

	@Implementation
	protected int nativeCallUserRunProc(long testHandle) {
		cb("nativeCb_notifyRunningNow");
		cb("nativeCb_setLivedataMode", 0, 10000.0, 3);
		cb("nativeCb_clearTabularData");
		cb("nativeCb_setRunningBusyText", "Preparing the signal...");
		cb("nativeCb_setRunningBusyText", (Object) null);
		double amplitude = this.<Double>ask("nativeCb_getInputParameterValue_double", 1);
		long time = 0;
		do {
			for (int i = 0; i < POINTS; i++, time += 100) {
				if (this.<Boolean>ask("nativeCb_isAbortRequested"))
					return 10;
				double signal = amplitude * Math.sin(i * Math.PI / 10);
				cb("nativeCb_addLivedataItemDataPoint", 0, signal, time);
				cb("nativeCb_addLivedataItemDataPoint", 1, signal * 0.9, time);
				try {
					Thread.sleep(POINT_MS);
				} catch (InterruptedException e) {
					return 10;
				}
			}
		} while (this.<Boolean>ask("nativeCb_isCyclicChecked") && !this.<Boolean>ask("nativeCb_isAbortRequested"));
		this.<Boolean>ask("nativeCb_getLivedataLatestDatapoint", 1, DATAPOINT_HANDLE);
		boolean fail = this.<Integer>ask("nativeCb_getInputParameterValue_int", 2) != 0;
		cb("nativeCb_setTabularDataItem", 0, 0, 0, "Amplitude", 0.0, 0);
		cb("nativeCb_setTabularDataItem", 0, 1, 0, "Last response", 0.0, 0);
		cb("nativeCb_setTabularDataItem", 0, 2, 0, "Result", 0.0, 0);
		cb("nativeCb_setTabularDataItem", 1, 0, 0, null, amplitude, 1);
		cb("nativeCb_setTabularDataItem", 1, 1, 0, null, latestValue, 2);
		cb("nativeCb_setTabularDataItem", 1, 2, fail ? 4 : 2, fail ? "Failed" : "Passed", 0.0, 0);
		cb("nativeCb_setLivedataMode", 3, 10000.0, 3);
		return fail ? -1 : 0;
	}
}
