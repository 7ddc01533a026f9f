/*
 * Activity that lets the user type or pick a directory path and hands it back to the caller. On
 * creation it fills an edit field from the intent extra or from saved state. It lists candidate
 * storage roots found by running the mount command, plus the external storage directory, and wires
 * list clicks to SuggestionClickListener. acceptOrCancel creates the entered directory on
 * acceptance and returns its absolute path under EXTRA_DIRECTORY, or cancels the activity.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnovo.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class FileNameDialog extends BaseReportActivity {
	private ListView listView;
	EditText pathInput;

	private static ArrayList<String> listMountedVolumes() {
		ArrayList<String> list = new ArrayList<String>();
		String text = "";
		try {
			// Runs mount with stderr merged into stdout. Any failure to start or read leaves text
			// empty or partial, and parsing then works on whatever was read, possibly returning an
			// empty list.
			ProcessBuilder builder = new ProcessBuilder();
			builder.command("mount");
			builder.redirectErrorStream(true);
			Process process = builder.start();
			process.waitFor();
			InputStream in = process.getInputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				text += new String(buffer, 0, count);
			}
			in.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		String[] lines = text.split("\n");
		for (String line : lines) {
			// Skips lines mentioning asec, then keeps only vold lines of the listed filesystem
			// types that contain rw, all case-insensitively.
			if (!line.toLowerCase(Locale.US).contains("asec")) {
				if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
					// Every space-separated field that starts with / and lacks vold is taken as a
					// mount point. For example, '/dev/block/vold/179:1 /mnt/sdcard vfat rw' skips
					// the device field and yields /mnt/sdcard.
					String[] fields = line.split(" ");
					for (String field : fields) {
						if (field.startsWith("/") && !
								(field.toLowerCase(Locale.US).contains("vold")))
						{
							// Duplicates are dropped ignoring case, so the first-seen spelling and
							// order are kept.
							boolean found = false;
							for (String curr : list) {
								if (curr.compareToIgnoreCase(field) == 0) {
									found = true;
									break;
								}
							}
							if (!found) {
								list.add(field);
							}
						}
					}
				}
			}
		}
		return list;
	}

	/**
	 * Appends the external storage directory when no mounted volume matches it ignoring case, so
	 * the returned list always has at least one entry.
	 */
	private static ArrayList<String> listStorageRoots() {
		ArrayList<String> list = listMountedVolumes();
		File externalStorages = Environment.getExternalStorageDirectory();
		String storagePath = externalStorages.getAbsolutePath();
		boolean found = false;
		for (String curr : list) {
			if (curr.compareToIgnoreCase(storagePath) == 0) {
				found = true;
				break;
			}
		}
		if (!found) {
			list.add(storagePath);
		}
		return list;		
	}

	/**
	 * on accept, creates the entered directory and returns it as result;
	 * otherwise cancels the dialog.
	 */
	static void acceptOrCancel(FileNameDialog dialog, boolean accepted) {
		if (accepted) {
			String path = dialog.pathInput.getText().toString();
			File file = new File(path);
			// mkdirs returns false for an existing directory, so isDirectory accepts one that
			// already exists. A path naming an existing file fails both checks, shows a toast and
			// leaves the dialog open.
			if (file.mkdirs() || file.isDirectory()) {
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DIRECTORY, file.getAbsolutePath());
				dialog.setResult(RESULT_OK, intent);
				dialog.finish();
				return;
			}
			Toast.makeText(dialog, R.string.error_create_directory, Toast.LENGTH_SHORT).show();
			return;
		}
		// Cancel path: RESULT_CANCELED with no data intent.
		dialog.setResult(RESULT_CANCELED);
		dialog.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pathInput = new EditText(this);
		
		String inputValue = getIntent().getStringExtra(EXTRA_DIRECTORY);
		
		// Text saved under SAVE_EDIT overrides the intent's EXTRA_DIRECTORY, so edits survive
		// recreation. If both are absent the field stays empty.
		if (savedInstanceState != null) {
			String savedText = savedInstanceState.getString(SAVE_EDIT);
			if (savedText != null) {
				inputValue = savedText;
			}
		}
		if (inputValue != null) {
			pathInput.setText(inputValue);
		}
		listView = new ListView(this);
		// The same list object backs the adapter and is given to the click listener together with
		// the EXTRA_DIRECTORY_APPEND string, which may be null.
		ArrayList<String> availableVolumes = listStorageRoots();
		listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, availableVolumes));
		String appendString = getIntent().getStringExtra(EXTRA_DIRECTORY_APPEND);
		listView.setOnItemClickListener(new SuggestionClickListener(this, availableVolumes, appendString));
		
		TextView topLabel = new TextView(this);
		topLabel.setText(R.string.volumes_label);
		
		TextView bottomLabel = new TextView(this);
		bottomLabel.setText(R.string.existing_volumes_label);

		LinearLayout buttonLayout = new LinearLayout(this);
		
		Button dismissButton = new Button(this);
		dismissButton.setText(R.string.button_caption_dismiss);
		dismissButton.setOnClickListener(new DismissClickListener(this));
		
		Button proceedButton = new Button(this);
		proceedButton.setText(R.string.button_caption_proceed);
		proceedButton.setOnClickListener(new ToggleClickListener(this));
		
		// Weight 1 on each button splits the row evenly.
		buttonLayout.addView(dismissButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		buttonLayout.addView(proceedButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.addView(topLabel);
		mainLayout.addView(pathInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mainLayout.addView(bottomLabel);
		// Weight 1 lets the list fill the space between the path field and the button row.
		mainLayout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		mainLayout.addView(buttonLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(mainLayout);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the current text for onCreate to restore.
		outState.putString(SAVE_EDIT, pathInput.getText().toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public final static String EXTRA_DIRECTORY = "EXTRA_DIRECTORY";
	public final static String EXTRA_DIRECTORY_APPEND = "EXTRA_DIRECTORY_APPEND";
	
	private final static String SAVE_EDIT = "SAVE_EDIT";
}
