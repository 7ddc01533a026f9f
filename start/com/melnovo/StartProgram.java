/*
 * Runs the app's start as a Robolectric test: launch builds MenuActivity, waits for its permission
 * request and grants everything; start then confirms the latest shown alert dialog and polls until
 * the menu has items; run prints the title and item texts and renders the window to a PNG. All
 * waiting goes through idleUntil, which alternates draining the main looper with short sleeps so
 * another thread can post its results. Menu reads are only meaningful after start has returned.
 */
package com.melnovo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * Starts the program under Robolectric as its launcher does, with the stand-in engine of stubs/:
 * prints the title and the menu items and saves a screenshot (target/start.png).
 * Run: mvn test -Dtest=StartProgram
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

	/** Runs the main looper until the condition holds, while the native thread works. */
	public static void idleUntil(BooleanSupplier condition) {
		// The deadline is 10 000 ms after the first check; a condition already true skips the loop
		// and only the final idle runs.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// idle only runs tasks already queued, and the other thread posts more later, so the
			// loop repeats it until the condition holds.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// A 5 ms sleep lets the other thread progress without busy-spinning the test
				// thread.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Drains tasks posted just before the condition turned true, so callers see a settled UI.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Launches MenuActivity, answers the start's questions as a user (grants the permissions, takes
	 * the first adapter choice) and returns once the engine's root menu shows.
	 */
	public static MenuActivity start() {
		final MenuActivity activity = launch();
		// getLatestDialog may be null, which the instanceof test also rejects; a dismissed dialog
		// is left alone.
		Dialog choice = ShadowDialog.getLatestDialog();
		if (choice instanceof AlertDialog && choice.isShowing())
			((AlertDialog) choice).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> activity.menuView.getCount() > 0);
		return activity;
	}

	/** Launches MenuActivity and grants the permissions: the start's adapter question then shows. */
	public static MenuActivity launch() {
		// The device's storage is there, as on a phone (Robolectric's default is "removed").
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
		final ShadowActivity shadow = shadowOf(activity);
		// The request may come from posted work after setup, so it is polled rather than read at
		// once.
		idleUntil(() -> shadow.getLastRequestedPermission() != null);
		String[] permissions = shadow.getLastRequestedPermission().requestedPermissions;
		// A fresh int array is all zeros, the value of PackageManager.PERMISSION_GRANTED, so every
		// requested permission counts as granted.
		activity.onRequestPermissionsResult(0, permissions, new int[permissions.length]);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The texts of the shown menu's items. */
	public static String items(MenuActivity activity) {
		StringBuilder s = new StringBuilder();
		// Items are joined with ", ", so three items A, B and C give "A, B, C".
		for (int i = 0; i < activity.menuView.getCount(); i++)
			s.append(i == 0 ? "" : ", ").append(
					LcString.getLocalized(MenuView.jniGetItemLcText(activity.menuView.menuPointer, i)));
		return s.toString();
	}

	@Test
	public void run() throws Exception {
		MenuActivity activity = start();
		System.out.println("Title: " + activity.getTitle());
		System.out.println("Menu: " + items(activity));

		View screen = activity.getWindow().getDecorView();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// Without an explicit measure and layout the decor view would keep zero size and draw
		// nothing.
		screen.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, dm.widthPixels, dm.heightPixels);
		// ARGB_8888 takes 4 bytes per pixel, so a 1080 by 1920 screen needs 8 294 400 bytes.
		Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the stream throws if the target
		// folder is missing.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}
}
