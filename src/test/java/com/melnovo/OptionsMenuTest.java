/*
 * Tests MenuActivity's options menu and the report panel. Menu items must start SettingsActivity
 * and ReportListActivity, and a marker file in the report directory must remove the settings item.
 * The panel shows the current report's name, opens the report list when tapped, and detaches the
 * report with its clear button.
 */
package com.melnovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.melnovo.report.Report;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.ui.ReportListActivity;
import app.ui.SettingsActivity;

/** The options menu and the info panel. */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {

	/**
	 * Reads the class of the activity the last action started, which also takes it off the started
	 * list.
	 */
	private static String started(MenuActivity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void settingsAndReportsOpen() {
		MenuActivity a = StartProgram.start();
		shadowOf(a).clickMenuItem(R.id.app_settings);
		assertEquals(SettingsActivity.class.getName(), started(a));
		shadowOf(a).clickMenuItem(R.id.show_reports);
		assertEquals(ReportListActivity.class.getName(), started(a));
	}

	@Test
	public void markerFileHidesSettings() throws Exception {
		MenuActivity a = StartProgram.start();
		File dir = new File(Report.getReportDirectory());
		// The directory is created so that createNewFile below can make the marker file.
		dir.mkdirs();
		// A new empty Menu is filled each time, so the second check sees only what
		// onCreateOptionsMenu adds once the marker exists.
		Menu menu = new PopupMenu(a, null).getMenu();
		a.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.app_settings) != null);
		new File(dir, ".hide_settings_menu").createNewFile();
		menu = new PopupMenu(a, null).getMenu();
		a.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.app_settings));
	}

	@Test
	public void panelShowsReportPathOpensReportsAndDetaches() {
		MenuActivity a = StartProgram.start();
		Report.setReportPath(new File(a.getFilesDir(), "car.sm2").getPath());
		TextView path = a.findViewById(R.id.txt);
		// The panel shows the report file's name without its ".sm2" extension.
		assertEquals("car", path.getText().toString());
		assertTrue(path.isShown());
		path.performClick();
		assertEquals(ReportListActivity.class.getName(), started(a));
		// Clearing detaches the report: there is no report path any more, and the panel text is
		// hidden.
		a.findViewById(R.id.clear).performClick();
		assertNull(Report.getReportPath());
		assertFalse(path.isShown());
	}
}
