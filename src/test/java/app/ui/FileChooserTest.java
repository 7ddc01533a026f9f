package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import com.melnovo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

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
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void filtersAndDefaultExtension() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		new File(dir, "a.txt").createNewFile();
		new File(dir, "b.log").createNewFile();
		FileChooserActivity save = chooser(dir, 2);
		GridView grid = ReflectionHelpers.getField(save, "gridView");
		assertEquals(1, grid.getAdapter().getCount());
		((Spinner) ReflectionHelpers.getField(save, "extensionSpinner")).setSelection(1);
		save.reloadFiles();
		assertEquals(2, grid.getAdapter().getCount());

		((EditText) ReflectionHelpers.getField(save, "fileNameEdit")).setText("c");
		save.findViewById(R.id.button_select).performClick();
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
		yes();
		assertTrue(new File(dir, "new").isDirectory());
		assertEquals(2, grid.getAdapter().getCount());

		((CheckableFileRow) grid.getAdapter().getView(0, null, grid)).setChecked(true);
		save.findViewById(R.id.button_delete).performClick();
		yes();
		assertEquals(1, grid.getAdapter().getCount());

		((EditText) ReflectionHelpers.getField(save, "fileNameEdit")).setText("a");
		save.findViewById(R.id.button_select).performClick();
		assertFalse(save.isFinishing());
		yes();
		assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());
		assertEquals(new File(dir, "a.txt").getPath(), shadowOf(save).getResultIntent().getStringExtra("EXTRA_SELECTED_FILE_PATH"));
	}
}
