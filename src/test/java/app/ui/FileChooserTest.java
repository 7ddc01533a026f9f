/*
 * Tests FileChooserActivity both as the engine starts it from the menu and as built directly from
 * an intent. chooser passes the start directory, the option flags, an extension filter given as
 * newline-separated label and pattern pairs ("Text" with *.txt, "All" with *) and "txt" as default
 * extension. engineGets clicks a menu leaf, waits for the chooser intent, runs the user's action
 * in a chooser built from it, hands the result back to the menu and returns the message of the box
 * that then shows, after dismissing it. yes confirms the newest alert dialog.
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import com.melnovo.MenuActivity;
import com.melnovo.R;
import com.melnovo.StartProgram;
import com.melnovo.report.Report;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

	private static FileChooserActivity chooser(File dir, int flags) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileChooserActivity.class)
				.putExtra("EXTRA_INITIAL_DIRECTORY", dir.getPath()).putExtra("EXTRA_OPTION_FLAGS", flags)
				.putExtra("EXTRA_EXTENSION_FILTER", "Text\n*.txt\nAll\n*").putExtra("EXTRA_DEFAULT_EXTENSION", "txt");
		return Robolectric.buildActivity(FileChooserActivity.class, intent).setup().get();
	}

	private static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the main looper so the work the confirmation posts has finished before the test
		// checks files or counts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String engineGets(MenuActivity menu, int leaf, Consumer<FileChooserActivity> user) {
		// The leaf index serves as both position and id of the clicked item.
		menu.menuView.performItemClick(null, leaf, leaf);
		Intent[] started = new Intent[1];
		// Other requests (the start's permission request) may be queued first.
		StartProgram.idleUntil(() -> {
			ShadowActivity.IntentForResult next = shadowOf(menu).getNextStartedActivityForResult();
			if (next != null && next.intent.getComponent() != null && next.intent.getComponent().getClassName().endsWith("FileChooserActivity"))
				started[0] = next.intent;
			return started[0] != null;
		});
		Intent intent = started[0];
		FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, intent).setup().get();
		user.accept(chooser);
		// Passes the chooser's result code and intent back to the menu as the answer to its
		// request.
		shadowOf(menu).receiveResult(intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		StartProgram.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = shadowOf(box).getMessage().toString();
		box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waiting for the box to close keeps the next call's wait for a showing dialog from
		// matching this one.
		StartProgram.idleUntil(() -> !box.isShowing());
		return message;
	}

	@Test
	public void engineGetsTheChosenPathOrNullOnCancel() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MenuActivity menu = StartProgram.start();
		menu.menuView.performItemClick(null, 1, 1);
		// Item 1 opens the menu whose leaves ask for files; its title shows it has loaded.
		StartProgram.idleUntil(() -> "Engine dialogs".contentEquals(menu.getTitle()));
		File car = new File(Report.getReportDirectory(), "new.sm2");
		// Leaf 6 asks for a save path; selecting without typing a name yields new.sm2 in the
		// report directory.
		assertEquals("Save: " + car, engineGets(menu, 6, c -> c.findViewById(R.id.button_select).performClick()));
		// The file is made so that the open request at leaf 5 lists it at grid position 0.
		car.createNewFile();
		assertEquals("Open: " + car, engineGets(menu, 5, c -> shadowOf((GridView) ReflectionHelpers.getField(c, "gridView")).performItemClick(0)));
		// Cancelling gives the engine a null path.
		assertEquals("Open: null", engineGets(menu, 5, c -> c.findViewById(R.id.button_cancel).performClick()));
	}

	@Test
	public void filtersAndDefaultExtension() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		new File(dir, "a.txt").createNewFile();
		new File(dir, "b.log").createNewFile();
		FileChooserActivity save = chooser(dir, 2);
		GridView grid = ReflectionHelpers.getField(save, "gridView");
		// Only a.txt matches the first filter, *.txt; row 1 of the spinner, "All" with *, also
		// lists b.log, giving 2.
		assertEquals(1, grid.getAdapter().getCount());
		((Spinner) ReflectionHelpers.getField(save, "extensionSpinner")).setSelection(1);
		// Idle so the spinner's selection is handled before the grid is counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, grid.getAdapter().getCount());

		((EditText) ReflectionHelpers.getField(save, "fileNameEdit")).setText("c");
		save.findViewById(R.id.button_select).performClick();
		// The typed name "c" takes the default extension, giving c.txt in the shown directory.
		assertEquals(new File(dir, "c.txt").getPath(), shadowOf(save).getResultIntent().getStringExtra("EXTRA_SELECTED_FILE_PATH"));
	}

	@Test
	public void newFolderDeleteAndOverwrite() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "x");
		dir.mkdirs();
		new File(dir, "a.txt").createNewFile();
		FileChooserActivity save = chooser(dir, 2);
		GridView grid = ReflectionHelpers.getField(save, "gridView");
		save.findViewById(R.id.button_new_folder).performClick();
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(0x01234567)).setText("new");
		// Confirms the new-folder dialog, whose edit field has id 0x01234567; the grid then lists
		// a.txt and the folder.
		yes();
		assertTrue(new File(dir, "new").isDirectory());
		assertEquals(2, grid.getAdapter().getCount());

		((CheckableFileRow) grid.getAdapter().getView(0, null, grid)).setChecked(true);
		save.findViewById(R.id.button_delete).performClick();
		// Deletes the checked row 0 after confirmation, leaving one entry.
		yes();
		assertEquals(1, grid.getAdapter().getCount());

		((EditText) ReflectionHelpers.getField(save, "fileNameEdit")).setText("a");
		save.findViewById(R.id.button_select).performClick();
		// Selecting "a" when a.txt exists asks first, so the chooser stays open until the question
		// is confirmed.
		assertFalse(save.isFinishing());
		yes();
		assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());
		assertEquals(new File(dir, "a.txt").getPath(), shadowOf(save).getResultIntent().getStringExtra("EXTRA_SELECTED_FILE_PATH"));
	}

	@Test
	public void checkedFilesStayCheckedAfterRecreation() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "y");
		dir.mkdirs();
		new File(dir, "a.txt").createNewFile();
		// A first chooser is built only for its intent; the controller builds a second from it so
		// it can be recreated.
		ActivityController<FileChooserActivity> c = Robolectric.buildActivity(FileChooserActivity.class, chooser(dir, 2).getIntent()).setup();
		GridView grid = ReflectionHelpers.getField(c.get(), "gridView");
		((CheckableFileRow) grid.getAdapter().getView(0, null, grid)).setChecked(true);
		FileChooserActivity again = c.recreate().get();
		// The check made before recreation survives it: delete stays enabled and removes a.txt.
		assertTrue(again.findViewById(R.id.button_delete).isEnabled());
		again.findViewById(R.id.button_delete).performClick();
		yes();
		assertFalse(new File(dir, "a.txt").exists());
	}
}
