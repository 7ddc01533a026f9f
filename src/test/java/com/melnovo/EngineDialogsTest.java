/*
 * Tests the dialogs that MelnovoApplication shows for the engine's callbacks, and the numbers
 * those dialogs hand back. Each blocking callback runs on its own thread through engine(). The
 * test thread then waits in next() for the dialog to show, presses a button or cancels, and
 * collects the callback's return value with result(). Some tests reach the same dialogs through
 * the "Engine dialogs" menu instead and check what Engine reports back.
 */
package com.melnovo;

import static com.melnovo.StartProgram.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import com.melnovo.stub.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import app.ui.HexEditText;
import app.ui.ReportUtils;

/** Jobs 4-7 and 9: the engine's dialogs and utilities (MelnovoApplication.nativeCb_*). */
@RunWith(RobolectricTestRunner.class)
public class EngineDialogsTest {

	/** Runs an engine callback on its own thread, as the engine does. */
	private static <T> FutureTask<T> engine(Callable<T> call) {
		// A separate thread keeps the test thread free to idle the main looper and work the dialog
		// while the callback waits for it.
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		return task;
	}

	private static <T> T result(FutureTask<T> task) throws Exception {
		// The task is done before get() is called, so get() returns at once with the value or
		// rethrows the callback's exception.
		idleUntil(task::isDone);
		return task.get();
	}

	/** Waits for a dialog other than the given one to show. */
	private static AlertDialog next(Dialog previous) {
		// Compares by identity, so a dialog that is still showing from the last step is not
		// mistaken for the new one.
		idleUntil(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	/**
	 * Positions are clicked in turn, with no wait between them.
	 */
	private static void leaf(MenuActivity a, int... path) {
		for (int p : path)
			a.menuView.performItemClick(null, p, p);
	}

	/**
	 * Item 0 of "Engine dialogs" asks "Save the changes?". The neutral button answers 7 to the
	 * engine, which reports that in the next dialog.
	 */
	@Test
	public void messageBoxButtonReachesTheEngine() {
		MenuActivity a = StartProgram.start();
		leaf(a, 1);
		idleUntil(() -> "Engine dialogs".contentEquals(a.getTitle()));
		leaf(a, 0);
		AlertDialog box = next(null);
		assertEquals("Save the changes?", message(box));
		box.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals("You pressed 7.", message(next(box)));
	}

	/**
	 * With the first argument set, the positive button returns 1 and cancelling returns 2. With
	 * the second set, the positive button returns 11.
	 */
	@Test
	public void messageBoxButtonCodesAndBack() throws Exception {
		MelnovoApplication app = StartProgram.start().getScanApp();
		FutureTask<Integer> box = engine(() -> app.nativeCb_messageBox(Engine.text("Go?"), 0x30, 1));
		AlertDialog d = next(null);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(1, (int) result(box));
		box = engine(() -> app.nativeCb_messageBox(Engine.text("Go?"), 0x30, 1));
		d = next(d);
		d.cancel();
		assertEquals(2, (int) result(box));
		box = engine(() -> app.nativeCb_messageBox(Engine.text("Go?"), 0, 6));
		next(d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(11, (int) result(box));
	}

	@Test
	public void statusMessageShowsTheStatusText() {
		MenuActivity a = StartProgram.start();
		// The dialog text is the string resource that ReportUtils maps status -3 to.
		engine(() -> { a.getScanApp().nativeCb_messageBoxForStatus(-3); return null; });
		assertEquals(a.getString(ReportUtils.getResourceId(-3)), message(next(null)));
	}

	/** Enters a value into a name/value box of the type; returns the box's result. */
	private static int enter(MelnovoApplication app, int type, int max, String input) throws Exception {
		// The dialog shown before is remembered, so next() waits for the new box.
		Dialog previous = ShadowDialog.getLatestDialog();
		FutureTask<Integer> box = engine(() -> app.nativeCb_nameValueBox(type, Engine.text("T"), 0, max, 1,
				0, 100, 0.5, 1, "", 0, 0x7001, 0x7002, 3));
		AlertDialog d = next(previous);
		// For type 2 the input is the index of the spinner entry to select.
		if (type == 2)
			((Spinner) d.findViewById(0x12d687)).setSelection(Integer.parseInt(input));
		else {
			// The field may be the view itself or one of its direct children.
			EditText field = find(d.findViewById(0x12d687));
			field.setText(input);
			// The cursor is put at the end first, so Enter adds "\n" after the text. The test
			// below expects the stored text to end with it.
			if (type == 3) { // Enter starts a new line
				field.setSelection(input.length());
				field.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			}
		}
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A type 6 entry shorter than max leaves the box open after OK, so it is closed with the
		// negative button and the callback returns 10.
		if (type == 6 && input.length() != max) {
			assertTrue(d.isShowing());
			d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		}
		return result(box);
	}

	private static EditText find(android.view.View v) {
		if (v instanceof EditText)
			return (EditText) v;
		android.view.ViewGroup g = (android.view.ViewGroup) v;
		for (int i = 0; ; i++)
			if (g.getChildAt(i) instanceof EditText)
				return (EditText) g.getChildAt(i);
	}

	/**
	 * Each dialog type is traced from input to Engine. Numbers go to lastValue: "42" gives 42,
	 * "2.5" gives 2.5, hex "1A" gives 26, and spinner index 2 gives 2. Text goes to lastText, with
	 * type 3 adding a newline. For type 6 with width 4, "BEEF" is accepted, while "BEE" is refused
	 * and gives 10.
	 */
	@Test
	public void eachValueTypeIsReadAndReachesTheEngine() throws Exception {
		MelnovoApplication app = StartProgram.start().getScanApp();
		int changes = Engine.valueChanges;
		assertEquals(0, enter(app, 0, 8, "42"));
		assertEquals(42.0, Engine.lastValue, 0);
		assertTrue(Engine.valueChanges > changes);
		assertEquals(0, enter(app, 4, 8, "2.5"));
		assertEquals(2.5, Engine.lastValue, 0);
		for (int type : new int[] { 1, 3, 7 }) {
			assertEquals(0, enter(app, type, 8, "ab" + type));
			assertEquals("ab" + type + (type == 3 ? "\n" : ""), Engine.lastText);
		}
		assertEquals(0, enter(app, 5, 8, "1A"));
		assertEquals(26.0, Engine.lastValue, 0);
		assertEquals(0, enter(app, 6, 4, "BEEF"));
		assertEquals("BEEF", Engine.lastText);
		assertEquals(10, enter(app, 6, 4, "BEE"));
		assertEquals(0, enter(app, 2, 8, "2"));
		assertEquals(2.0, Engine.lastValue, 0);
	}

	/** A hex field reads back a value past the int range; a digit replaces a selected one in a full field; a paste may not overfill it. */
	@Test
	public void hexFieldEditsWithinItsWidth() {
		HexEditText field = new HexEditText(Robolectric.buildActivity(Activity.class).setup().get());
		// 0x80000000 is 2147483648, one past Integer.MAX_VALUE, and it reads back unchanged.
		field.setLong(0x80000000L);
		assertEquals(0x80000000L, field.getLong());
		// Replacing the last of the eight digits keeps the width: "80000000" becomes "80000001".
		field.getText().replace(7, 8, "1");
		assertEquals("80000001", field.getText().toString());
		field.getText().delete(0, 2);
		// After the delete the text "000001" has six digits. Inserting three more would make nine,
		// beyond the field's eight, so the whole insert is refused and the text stays "000001".
		field.getText().insert(0, "ABC");
		assertEquals("000001", field.getText().toString());
	}

	@Test
	public void nameValueCancelGivesTen() throws Exception {
		MelnovoApplication app = StartProgram.start().getScanApp();
		FutureTask<Integer> box = engine(() -> app.nativeCb_nameValueBox(1, 0, 0, 8, 0, 0, 0, 0, 0, "x", 0, 1, 0, 1));
		// Cancelling a name/value box returns 10 to the callback.
		next(null).cancel();
		assertEquals(10, (int) result(box));
	}

	@Test
	public void progressCancelReachesTheEngine() {
		MenuActivity a = StartProgram.start();
		leaf(a, 1);
		idleUntil(() -> "Engine dialogs".contentEquals(a.getTitle()));
		leaf(a, 3);
		AlertDialog progress = next(null);
		assertTrue(progress instanceof MyProgressDialog);
		// The positive button cancels the running progress. The engine then reports the step it
		// stopped at, and the progress dialog is closed.
		progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(message(next(progress)).startsWith("Cancelled at step"));
		assertFalse(progress.isShowing());
	}

	@Test
	public void progressStateIsHeldWhileNoActivityIsCurrent() {
		MenuActivity a = StartProgram.start();
		// After onPause no activity is current, so the state set next must be held until onResume
		// shows it.
		ReflectionHelpers.callInstanceMethod(a, "onPause");
		a.getScanApp().nativeCb_progressDialog_SetState(2, Engine.text("Held"), 3, 10, true);
		ReflectionHelpers.callInstanceMethod(a, "onResume");
		MyProgressDialog d = (MyProgressDialog) next(null);
		assertEquals(3, d.getProgress());
		assertEquals("Held", shadowOf(d).getTitle().toString());
	}

	@Test
	public void waitCursorBeginsAndEnds() throws Exception {
		MenuActivity a = StartProgram.start();
		ActionBar bar = a.getActionBar();
		// result() waits for each callback to finish, so the action bar is checked after the
		// change is made on the main thread.
		result(engine(() -> { a.getScanApp().nativeCb_beginWaitCursor(); return null; }));
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0);
		result(engine(() -> { a.getScanApp().nativeCb_endWaitCursor(); return null; }));
		assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM);
	}

	@Test
	public void utilities() throws Exception {
		MenuActivity a = StartProgram.start();
		MelnovoApplication app = a.getScanApp();
		// Values are kept per key. Loading -5 with a default of 0 returns the 7 saved under it.
		app.nativeCb_saveUUID64Value_int32(-5, 7);
		assertEquals(7, app.nativeCb_loadUUID64Value_int32(-5, 0));
		assertTrue(app.nativeCb_getTempFileName().startsWith(app.getCacheDir().getPath()));
		assertTrue(app.nativeCb_getPreferenceBool(0));
		assertEquals(30000, app.nativeCb_getPreferenceUlong(1));
		// Once adapter settings are enabled, the next settings intent carries
		// EXTRA_ENABLE_ADAPTER_SETTINGS set to true.
		result(engine(() -> { app.nativeCb_setAdapterSettingsEnabled(true); return null; }));
		shadowOf(a).clickMenuItem(R.id.app_settings);
		assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("EXTRA_ENABLE_ADAPTER_SETTINGS", false));
	}
}
