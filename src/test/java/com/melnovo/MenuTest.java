/*
 * Tests navigation of the engine's menu on MenuActivity: the root level at the start, opening
 * levels, and going back with Back, Up or the stop item. It also checks the shutdown when the root
 * is left and a relaunch in the same process. Each step waits on the activity title or menuState,
 * because the engine fills the next level after the click, not during it.
 */
package com.melnovo;

import static com.melnovo.StartProgram.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melnovo.report.Report;
import com.melnovo.sm2lib.AdapterLinks;

import app.ui.ResultHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Jobs 1 and 2: the start shows the engine's root menu; navigating its levels. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/**
	 * The click only starts the change, so the helper returns once the title shows the new level.
	 */
	private static void open(MenuActivity a, int position, String title) {
		a.menuView.performItemClick(null, position, position);
		idleUntil(() -> title.contentEquals(a.getTitle()));
	}

	@Test
	public void startShowsRootMenu() {
		MenuActivity a = StartProgram.start();
		assertEquals("Diagnostics", a.getTitle().toString());
		assertEquals("Vehicle, Engine dialogs, Adapter, Quick check", StartProgram.items(a));
	}

	@Test
	public void submenuOpensAndBackOrUpReturns() {
		MenuActivity a = StartProgram.start();
		open(a, 0, "Vehicle");
		assertEquals("Live data, Fault codes, Table data, K5 test", StartProgram.items(a));
		a.onBackPressed();
		idleUntil(() -> "Diagnostics".contentEquals(a.getTitle()));
		open(a, 0, "Vehicle");
		shadowOf(a).clickMenuItem(android.R.id.home);
		idleUntil(() -> "Diagnostics".contentEquals(a.getTitle()));
	}

	@Test
	public void stopUnwindsEveryLevel() {
		MenuActivity a = StartProgram.start();
		open(a, 1, "Engine dialogs");
		open(a, 2, "Value entry");
		// Stop returns two levels at once. The extra second of idling gives any remaining work
		// time to run before the title is checked and the menu is used again.
		shadowOf(a).clickMenuItem(R.id.stop);
		idleUntil(() -> a.menuState != null && a.menuState.parent == null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Diagnostics", a.getTitle().toString());
		open(a, 0, "Vehicle");
	}

	@Test
	public void waitAbortedBeforeAnySignalOwesNone() {
		// The holder is cancelled before pumping starts, so pumpUntilDone returns without
		// receiving any signal.
		ResultHolder holder = new ResultHolder();
		holder.cancelled = true;
		StartProgram.start().getScanApp().nativeThread.pumpUntilDone(holder);
		assertEquals(0, holder.signalCount);
	}

	@Test
	public void singleAutoSelectItemIsChosenAtOnce() {
		MenuActivity a = StartProgram.start();
		// Root position 3 leads to a level titled "Checks". A single Back then gets back to the
		// root.
		open(a, 3, "Checks");
		a.onBackPressed();
		idleUntil(() -> a.menuState != null && a.menuState.parent == null);
	}

	@Test
	public void leavingTheRootShutsDownAndARelaunchStartsAgain() {
		MenuActivity a = StartProgram.start();
		// Back at the root finishes the activity, drops nativeThread and clears the two low bits
		// of AdapterLinks.registered. A new start sets both bits again, and Report.getStatus()
		// runs again without error.
		a.onBackPressed();
		idleUntil(a::isFinishing);
		assertEquals(null, a.getScanApp().nativeThread);
		assertEquals(0, AdapterLinks.registered & 3);
		// A relaunch in the same process: the links and reports that ShutdownTask released are back.
		StartProgram.start();
		assertEquals(3, AdapterLinks.registered & 3);
		Report.getStatus();
	}
}
