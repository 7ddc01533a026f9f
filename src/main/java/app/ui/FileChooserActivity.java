/*
 * Lets the user browse folders and choose an existing file or name one to save, then returns the
 * resulting path to the caller in the result intent under EXTRA_SELECTED_FILE_PATH. onCreate reads
 * the option bits, default extension, initial directory and filter list from the intent and builds
 * every view in code. It then routes all navigation through setCurrentDirectory, which points the
 * StorageWatcher at the new folder, clears the checked paths and calls reloadFiles to fill
 * FileListAdapter with the filtered, sorted listing. Watcher events come back through
 * onStorageChanged, preference edits through loadPreferences and applyTheme, and a finished choice
 * through confirmSelection, which sets RESULT_OK and finishes.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melnovo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * The activity is its own listener for grid clicks, spinner choices, toolbar buttons, watcher
 * events, preference changes and adapter selection changes, so all of that state lives in the
 * fields below.
 */
public class FileChooserActivity extends BaseReportActivity
	implements AdapterView.OnItemClickListener,
				AdapterView.OnItemSelectedListener,
				ToolbarHelper.ToolbarCallback,
				StorageWatcher.StorageWatcherCallback,
				SharedPreferences.OnSharedPreferenceChangeListener,
				FileListAdapter.SelectionListener
{
	/**
	 * Each key is written in onSaveInstanceState and read back under the same key in onCreate.
	 */
	private static final String SAVE_KEY_GRIDVIEW = "SAVE_KEY_GRIDVIEW";
	private static final String SAVE_KEY_CHECKED_FILES_LIST = "SAVE_KEY_CHECKED_FILES_LIST";
	private static final String SAVE_KEY_EXTENSION_SPINNER_POS = "SAVE_KEY_EXTENSION_SPINNER_POS";
	private static final String SAVE_KEY_CURRENT_DIRECTORY = "SAVE_KEY_CURRENT_DIRECTORY";
	private static final String SAVE_KEY_FILENAME_EDITTEXT = "SAVE_KEY_FILENAME_EDITTEXT";

	/**
	 * Ids for the managed dialogs: onCreateDialog builds each one, and onPrepareDialog refreshes
	 * only the new-name dialog.
	 */
	private static final int DIALOG_ID_DELETE = 1;
	private static final int DIALOG_ID_FILE_EXISTS = 2;
	private static final int DIALOG_ID_NEW_NAME = 3;

	// view id of the name field in the new folder dialog
	private static final int NEW_NAME_EDIT_ID = 0x01234567;

	private ToolbarHelper buttonBar;
	private GridView gridView;
	private TextView emptyView;
	private TextView pathView;
	private EditText fileNameEdit;
	private Spinner extensionSpinner;
	private LinearLayout nameRow;
	private TextView nameLabel;
	private TextView filterLabel;

	/**
	 * setCurrentDirectory reassigns its path and observer directly, and reloadFiles reads its
	 * status; it is started in onResume and stopped in onPause.
	 */
	private StorageWatcher directoryWatcher;

	/**
	 * initialDirectory is also the limit for back navigation in onBackPressed; currentDirectory
	 * stays null until the first setCurrentDirectory call.
	 */
	private String initialDirectory;
	private String currentDirectory;
	/**
	 * Bit 1 and bit 2 are tested with masks in onCreate, onViewClicked, onItemClick and
	 * confirmSelection.
	 */
	private int optionFlags;
	/**
	 * deleting is true only while deleteSelected removes files, and onStorageChanged ignores
	 * events while it is set.
	 */
	private boolean deleting;
	private String defaultExtension;

	/**
	 * textSizePx starts at 5 pt converted to pixels in onCreate and is replaced by the stored
	 * preference in loadPreferences.
	 */
	private float textSizePx;
	private FileListAdapter fileAdapter;

	/**
	 * These are defaults that loadPreferences overwrites; itemBkColor only copies bkColor's
	 * starting value and does not follow later changes to it.
	 */
	private int bkColor = Color.rgb(233, 233, 233);
	private int itemBkColor = bkColor;
	private int menuTextColor = Color.DKGRAY;
	private int highlightColor = Color.rgb(0, 38, 154);
	private int dividerColor = Color.DKGRAY;
	private int itemTextColor = Color.rgb(233, 233, 233);

	private int headerBkColor = Color.rgb(68, 68, 68);
	private int headerTextColor = Color.rgb(233, 233, 233);

	private SpinnerItemAdapter extensionAdapter;

	/**
	 * Posts a CallbackRunner with runOnUiThread so that UI work runs on the main thread, whatever
	 * thread delivers the watcher callback.
	 */
	@Override
	public final void onStorageChanged() {
		if (this.deleting) return;

		runOnUiThread(new CallbackRunner(this));
	}

	/**
	 * Chooses the empty-view text from the watcher status (0, 1, 2, with any other value treated
	 * like 0), then fills the adapter only when status is 0 and the folder exists. For example,
	 * status 1 shows the busy text and an empty list.
	 */
	final void reloadFiles() {
		int status = this.directoryWatcher.status;
		int textid;
		switch (status) {
			default:
			case 0:
				textid = R.string.file_directory_nonexistent_text;
				break;

			case 1:
				textid = R.string.file_directory_busy_text;
				break;

			case 2:
				textid = R.string.file_directory_not_found_text;
				break;
		}

		// new File throws NullPointerException on a null path, so currentDirectory must be set
		// before this runs.
		File rootPath = new File(this.currentDirectory);
		// only status 0 allows listing the directory
		if (status == 0 && !rootPath.isDirectory()) {
			textid = R.string.file_current_directory_nonexistent_text;
		}

		// The text is set before listing, so the empty view the grid shows when nothing is listed
		// explains why.
		this.emptyView.setText(textid);

		if (status == 0 && rootPath.isDirectory()) {
			String sep = System.getProperty("file.separator");
			// The listing uses whatever filter the spinner currently has selected, which is why
			// onCreate restores the spinner position before setting the directory.
			FileFilter filter = (FileFilter)this.extensionSpinner.getItemAtPosition(this.extensionSpinner.getSelectedItemPosition());
			FileExtensionFilter f = new FileExtensionFilter(this, sep, filter);
			File[] files = rootPath.listFiles(f);
			// listFiles returns null when the folder cannot be read; the adapter then gets null,
			// just as it does in the else branch below.
			if (files != null) {
				Arrays.sort(files, new FileComparator2(this));
			}
			this.fileAdapter.files = files;
			this.fileAdapter.notifyDataSetChanged();

		} else {
			this.fileAdapter.files = null;
			this.fileAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns at once when the new path equals the current one by exact, case-sensitive
	 * comparison, so repeated calls keep the checked paths. Otherwise it re-points the watcher,
	 * shows the path, clears the selection, reloads and updates the delete button.
	 */
	private void setCurrentDirectory(String value) {
		if (this.currentDirectory != null) {
			if (this.currentDirectory.compareTo(value) == 0) return;
		}

		this.currentDirectory = value;

		StorageWatcher monitor = this.directoryWatcher;
		String path = this.currentDirectory;
		// True when exactly one of the two paths is null, or when both are set and differ. For
		// example, "/a" against "/a" skips this block, while "/a" against "/b" replaces the
		// observer.
		if ((path != null || monitor.path != null) && (monitor.path == null || path == null || path.compareTo(monitor.path) != 0)) {
			if (monitor.observer != null) {
				monitor.observer.stopWatching();
				monitor.observer = null;
			}
			monitor.path = path;
			if (monitor.path != null) {
				monitor.observer = new FileEventObserver(monitor, path);
				// A new observer starts watching only when the watcher's active flag is set.
				if (monitor.active) {
					monitor.observer.startWatching();
				}
			}
			// checkStatus refreshes the status that reloadFiles reads just below.
			monitor.checkStatus();
		}

		this.pathView.setText(this.currentDirectory);

		// Checked paths belong to the old folder, so they are cleared before the new listing is
		// shown.
		this.fileAdapter.clearSelection();
		reloadFiles();
		this.updateSelectButton();
	}

	/**
	 * Keeps only the last path component, so "/sdcard/a/b.txt" fills the field with "b.txt". A
	 * bare name passes through unchanged, and null empties the field.
	 */
	private void setFileNameFromPath(String path) {
		if (path != null) {
			File f = new File(path);
			this.fileNameEdit.setText(f.getName());
		} else {
			this.fileNameEdit.setText("");
		}
	}

	/**
	 * With defaultExtension "txt", "notes" becomes "notes.txt" and "notes.txt" stays as it is.
	 * endsWith is case-sensitive, so "notes.TXT" becomes "notes.TXT.txt". A null or empty
	 * extension leaves the path as it is.
	 */
	private String appendDefaultExtension(String filePath) {
		if (this.defaultExtension != null && this.defaultExtension.length() != 0) {
			if (!filePath.endsWith("." + this.defaultExtension)) {
				filePath += ("." + this.defaultExtension);
			}
		}
		return filePath;
	}

	/**
	 * Avoids a doubled separator: "/sdcard/" and "/sdcard" both join with "a" to give "/sdcard/a".
	 */
	private String resolvePath(String fileName) {
		String sep = System.getProperty("file.separator");
		return this.currentDirectory.endsWith(sep) ? (this.currentDirectory + fileName) : (this.currentDirectory + sep + fileName);
	}

	/**
	 * Enables the delete button only when at least one path is checked; the select button is not
	 * touched here.
	 */
	private void updateSelectButton() {
		ArrayList<String> selected = this.fileAdapter.checkedPaths;
		boolean enable = (selected != null && selected.size() > 0);
		View v = this.buttonBar.container.findViewById(R.id.button_delete);
		if (v != null) v.setEnabled(enable);
	}

	/**
	 * Static, so it takes the activity as an argument. The existence check ignores case, so an
	 * existing "Docs" blocks "docs". An empty or null name shows the empty-name toast instead.
	 */
	static void createFolder(FileChooserActivity activity, String name) {
		if (name != null && name.length() > 0) {
			String path = activity.resolvePath(name);
			if (UiUtils.existsIgnoreCase(new File(path))) {
				Toast.makeText(activity, R.string.file_folder_already_exists_text, Toast.LENGTH_SHORT).show();
				return;
			}

			String newPath = activity.resolvePath(name);
			// On success the listing is reloaded directly. On failure newPath is set to null, and
			// that selects the failure toast.
			if (new File(newPath).mkdirs()) {
				activity.reloadFiles();
			} else {
				newPath = null;
			}

			if (newPath == null) {
				Toast.makeText(activity, R.string.file_create_folder_failed_text, Toast.LENGTH_SHORT).show();
			}
			return;
		}

		Toast.makeText(activity, R.string.file_filename_empty_text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Deletes children before their parent, because File.delete on a non-empty folder fails; the
	 * boolean results are ignored.
	 */
	private void deleteRecursively(File f) {
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			// null when the directory cannot be listed; it then stays, as a failed delete does.
			if (files != null) {
				for (File child : files) {
					deleteRecursively(child);
				}
			}
		}

		f.delete();
	}

	/**
	 * Static entry point for the delete-confirmation path; it calls deleteSelected with no prompt.
	 */
	static void deleteCheckedFiles(FileChooserActivity activity) {
		activity.deleteSelected(false);
	}

	/**
	 * With prompt set it only opens the confirmation dialog, and the actual deletion runs in the
	 * else branch.
	 */
	private void deleteSelected(boolean prompt) {
		if (prompt) {
			showDialog(DIALOG_ID_DELETE);
		} else {
			// The deleting flag mutes onStorageChanged for the whole loop, so removing many files does not
			// queue one reload per file. The single reloadFiles at the end runs only after the
			// flag is cleared.
			this.deleting = true;

			Iterator<String> iter = this.fileAdapter.checkedPaths.iterator();
			while (iter.hasNext()) {
				String path = iter.next();
				File f = new File(path);
				deleteRecursively(f);
			}

			// The checked paths point to files that are now gone, so they are cleared before the
			// reload.
			this.fileAdapter.clearSelection();
			UiUtils.notifyMediaMounted(this);

			this.deleting = false;
			reloadFiles();
		}
	}

	/**
	 * Pushes the current colors and text size into every view that exists. Each view is
	 * null-checked, so a call before onCreate has built the views does nothing. createTextColors
	 * is called after each adapter color change, so the adapter rebuilds its colors from the
	 * latest values.
	 */
	private void applyTheme() {
		if (this.pathView != null) {
			this.pathView.setBackgroundColor(this.headerBkColor);
			this.pathView.setTextColor(this.headerTextColor);
			this.pathView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSizePx);
		}

		if (this.gridView != null) {
			if (this.fileAdapter != null) {
				this.fileAdapter.activeColor = this.highlightColor;
				this.fileAdapter.createTextColors();
				this.fileAdapter.inactiveColor = this.itemTextColor;
				this.fileAdapter.createTextColors();
				this.fileAdapter.normalColor = this.itemBkColor;
				this.fileAdapter.createTextColors();
				this.fileAdapter.disabledColor = this.menuTextColor;
				this.fileAdapter.createTextColors();
				this.fileAdapter.textSizePx = this.textSizePx;
			}

			// Sizes the grid columns by measuring a throwaway row holding two 20-character "M"
			// strings, once with each value of the boolean flag. The wider result becomes the
			// column width, so AUTO_FIT columns fit either kind of row at the current text size.
			CheckableFileRow row = new CheckableFileRow(this);
			row.setTextSizePx(this.textSizePx);
			row.setFileInfo(this, "MMMMMMMMMMMMMMMMMMMM", "MMMMMMMMMMMMMMMMMMMM", true);
			row.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			int w1 = row.getMeasuredWidth();
			row.setFileInfo(this, "MMMMMMMMMMMMMMMMMMMM", "MMMMMMMMMMMMMMMMMMMM", false);
			row.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			int w2 = row.getMeasuredWidth();
			int w = w1 > w2 ? w1 : w2;

			this.gridView.setColumnWidth(w);
			this.gridView.setNumColumns(GridView.AUTO_FIT);
			this.gridView.setBackgroundColor(this.bkColor);
			// A transparent selector hides the grid's own press highlight.
			ColorDrawable selector = new ColorDrawable(Color.TRANSPARENT);
			this.gridView.setSelector(selector);
			this.gridView.invalidateViews();
		}

		if (this.emptyView != null) {
			this.emptyView.setBackgroundColor(this.bkColor);
			this.emptyView.setTextColor(this.menuTextColor);
			this.emptyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSizePx);
		}

		if (this.filterLabel != null) {
			this.filterLabel.setBackgroundColor(this.headerBkColor);
			this.filterLabel.setTextColor(this.headerTextColor);
			this.filterLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSizePx);
		}

		if (this.nameRow != null) {
			this.nameRow.setBackgroundColor(this.bkColor);
		}

		if (this.nameLabel != null) {
			this.nameLabel.setBackgroundColor(this.headerBkColor);
			this.nameLabel.setTextColor(this.headerTextColor);
			this.nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSizePx);
		}

		if (this.fileNameEdit != null) {
			this.fileNameEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSizePx);
		}
	}

	/**
	 * Called by the adapter, which has this activity as its listener, each time the checked paths
	 * change.
	 */
	@Override
	public final void onCheckedPathsChanged() {
		this.updateSelectButton();
	}

	/**
	 * A null key reloads every value, while a named key reloads only that one. Each value defaults
	 * to its current field value, so a missing key keeps what is already shown. applyTheme runs at
	 * the end for any key, including unrelated ones.
	 */
	private void loadPreferences(SharedPreferences prefs, String key) {
		final float DEFAULT_TEXT_SIZE_PT = 5;

		if (key == null || "PREFERENCE_KEY_REPORT_ITEM_TEXT_SIZE_PT".equals(key)) {
			float pt;
			// A text size stored as another type throws ClassCastException and falls back to 5 pt.
			try {
				pt = prefs.getFloat("PREFERENCE_KEY_REPORT_ITEM_TEXT_SIZE_PT", DEFAULT_TEXT_SIZE_PT);
			} catch (ClassCastException ex) {
				pt = DEFAULT_TEXT_SIZE_PT;
			}
			this.textSizePx = UiUtils.ptToPx(this, pt);
		}

		if (key == null || "PREFERENCE_KEY_MENU_BK_COLOR".equals(key)) {
			this.bkColor = prefs.getInt("PREFERENCE_KEY_MENU_BK_COLOR", this.bkColor);
		}

		if (key == null || "PREFERENCE_KEY_MENU_ITEM_TEXT_COLOR".equals(key)) {
			this.menuTextColor = prefs.getInt("PREFERENCE_KEY_MENU_ITEM_TEXT_COLOR", this.menuTextColor);
		}

		if (key == null || "PREFERENCE_KEY_MENU_ITEM_BK_COLOR".equals(key)) {
			this.itemBkColor = prefs.getInt("PREFERENCE_KEY_MENU_ITEM_BK_COLOR", this.itemBkColor);
		}

		if (key == null || "PREFERENCE_KEY_MENU_ITEM_HIGHLIGHT_COLOR".equals(key)) {
			this.highlightColor = prefs.getInt("PREFERENCE_KEY_MENU_ITEM_HIGHLIGHT_COLOR", this.highlightColor);
		}

		if (key == null || "PREFERENCE_KEY_MENU_DIVIDER_COLOR".equals(key)) {
			this.dividerColor = prefs.getInt("PREFERENCE_KEY_MENU_DIVIDER_COLOR", this.dividerColor);
		}

		if (key == null || "PREFERENCE_KEY_MENU_HEADER_BK_COLOR".equals(key)) {
			this.headerBkColor = prefs.getInt("PREFERENCE_KEY_MENU_HEADER_BK_COLOR", this.headerBkColor);
		}

		if (key == null || "PREFERENCE_KEY_MENU_HEADER_TEXT_COLOR".equals(key)) {
			this.headerTextColor = prefs.getInt("PREFERENCE_KEY_MENU_HEADER_TEXT_COLOR", this.headerTextColor);
		}

		this.applyTheme();
	}

	/**
	 * Called after the user confirms an overwrite: it skips the existence question and still
	 * appends the default extension.
	 */
	static void confirmOverwrite(FileChooserActivity activity) {
		activity.confirmSelection(false, true);
	}

	/**
	 * Builds the path from the name field, then tests bit 1 before bit 2, so bit 1 wins when both
	 * are set. For example, with bit 2, extension "txt", folder "/d" and name "a", the path is
	 * "/d/a.txt". If "/d/A.TXT" exists, the overwrite dialog opens and nothing is returned yet.
	 */
	final void confirmSelection(boolean askToOverwrite, boolean addExtension) {
		String path = null;
		String fileName = this.fileNameEdit.getText().toString();
		if (fileName != null && fileName.length() > 0) {
			path = resolvePath(fileName);
			if (addExtension) {
				path = appendDefaultExtension(path);
			}
		}

		// flag 1: file must exist, flag 2: save file
		boolean cancel = false;
		if (path == null) {
			Toast.makeText(this, R.string.file_filename_empty_text, Toast.LENGTH_SHORT).show();
			cancel = true;
		} else if ((this.optionFlags & 1) != 0) {
			// With bit 1 a missing file cancels with no message. This exists check is
			// case-sensitive, unlike the one in the bit 2 branch.
			cancel = !(new File(path)).exists();
		} else if ((this.optionFlags & 2) != 0) {
			if (askToOverwrite && UiUtils.existsIgnoreCase(new File(path))) {
				// Built afresh, so that the question names this file.
				removeDialog(DIALOG_ID_FILE_EXISTS);
				showDialog(DIALOG_ID_FILE_EXISTS);
				cancel = true;
			}
		} else {
			// With neither bit set the choice is always cancelled.
			cancel = true;
		}

		if (!cancel) {
			Intent data = new Intent();
			data.putExtra("EXTRA_SELECTED_FILE_PATH", path);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public final void onViewClicked(int buttonId) {
		switch (buttonId) {
			case R.id.button_new_folder:
				showDialog(DIALOG_ID_NEW_NAME);
				break;

			case R.id.button_select:
				// The default extension is appended only in save mode.
				confirmSelection(true, (this.optionFlags & 2) != 0);
				break;

			case R.id.button_cancel:
				setResult(RESULT_CANCELED, null);
				finish();
				break;

			case R.id.button_delete:
				deleteSelected(true);
				break;
		}
	}

	/**
	 * Managed dialogs are built once per id and reused until removeDialog, which is why
	 * confirmSelection removes the overwrite dialog before showing it again.
	 */
	@Deprecated
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		if (id == DIALOG_ID_DELETE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dialog_message_confirm_delete);
			builder.setPositiveButton(R.string.dialog_button_yes, new DeleteListener(this));
			builder.setNegativeButton(R.string.dialog_button_no, null);
			dialog = builder.create();

		} else if (id == DIALOG_ID_FILE_EXISTS) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String fileName = this.fileNameEdit.getText().toString();
			// The message shows the name with the default extension appended, but without the
			// folder.
			String msg = appendDefaultExtension(fileName) + " " + this.getResources().getString(R.string.dialog_message_confirm_overwrite);
			builder.setMessage(msg);
			builder.setPositiveButton(R.string.dialog_button_yes, new ConfirmClickListener(this));
			builder.setNegativeButton(R.string.dialog_button_no, null);
			dialog = builder.create();

		} else if (id == DIALOG_ID_NEW_NAME) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			EditText input = new EditText(this);
			// Uses the same filters as the main name field: FileNameFilter plus a limit of 250
			// characters.
			input.setFilters(new InputFilter[] { new FileNameFilter(this), new InputFilter.LengthFilter(250) });
			// A fixed id lets onPrepareDialog find this field inside the reused dialog.
			input.setId(NEW_NAME_EDIT_ID);
			input.setSelectAllOnFocus(true);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
			input.setLayoutParams(lp);
			builder.setView(input);
			builder.setTitle(R.string.dialog_title_create_folder);
			builder.setMessage(R.string.dialog_message_folder_name);
			builder.setPositiveButton(R.string.dialog_button_ok, new NameDialogListener(this, input));
			builder.setNegativeButton(R.string.dialog_button_cancel, null);

			dialog = builder.create();

		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Deprecated
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		if (id == DIALOG_ID_NEW_NAME) {
			AlertDialog alertDialog = (AlertDialog)dialog;
			EditText editText = (EditText)alertDialog.findViewById(NEW_NAME_EDIT_ID);

			String originalPath = resolvePath(this.getResources().getString(R.string.file_filename_default_new_directory_name));
			String filePath = originalPath;
			int count = 2;

			File f = new File(filePath);
			while (UiUtils.existsIgnoreCase(f)) {
				filePath = originalPath + "(" + Integer.toString(count) + ")";
				f = new File(filePath);
				count++;
			}
			editText.setText(f.getName());

		} else {
			super.onPrepareDialog(id, dialog, args);
		}
	}

	/**
	 * Tapping a folder opens it. Tapping a file puts its name in the name field, and in bit 1 mode
	 * confirms it at once without adding an extension.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (parent == this.gridView) {
			File f = (File)this.fileAdapter.getItem(position);
			if (f.isDirectory()) {
				setCurrentDirectory(f.getPath());
			} else if (f.isFile()) {
				setFileNameFromPath(f.getName());
				if ((this.optionFlags & 1) != 0) {
					confirmSelection(true, false);
				}
			}
		}
	}

	/** A filter chosen in the spinner lists the files that it takes. */
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		reloadFiles();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		loadPreferences(sharedPreferences, key);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button takes the same path as the back button.
		switch (item.getItemId()) {
			case android.R.id.home:
				this.onBackPressed();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Never calls super, so back only moves up one folder and never closes the activity. At the
	 * initial folder, compared by absolute path ignoring case, it shows a toast instead. At a root
	 * with no parent it does nothing.
	 */
	@Override
	public void onBackPressed() {
		File path = new File(this.currentDirectory);
		File base = new File(this.initialDirectory);

		if (path.getAbsolutePath().equalsIgnoreCase(base.getAbsolutePath())) {
			Toast.makeText(this, R.string.file_root_directory_text, Toast.LENGTH_SHORT).show();
		} else if (path.getParent() != null) {
			setCurrentDirectory(path.getParent());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Every view below is made in code; none comes from a layout file except the button bar.
		super.onCreate(savedInstanceState);
		UiUtils.setHomeAsUpEnabled(this, true);

		Intent intent = this.getIntent();

		this.optionFlags = intent.getIntExtra("EXTRA_OPTION_FLAGS", 0);
		this.defaultExtension = intent.getStringExtra("EXTRA_DEFAULT_EXTENSION");
		this.initialDirectory = intent.getStringExtra("EXTRA_INITIAL_DIRECTORY");
		this.textSizePx = UiUtils.ptToPx(this, 5);

		this.directoryWatcher = new StorageWatcher(this);
		this.directoryWatcher.listener = this;

		this.fileAdapter = new FileListAdapter(this);
		this.fileAdapter.listener = this;

		this.pathView = new TextView(this);
		this.emptyView = new TextView(this);
		this.emptyView.setGravity(Gravity.CENTER);
		this.emptyView.setBackgroundColor(Color.TRANSPARENT);

		// The grid and the empty view are both added to the root with weight 1; setEmptyView
		// switches which one is visible as the adapter fills or empties.
		this.gridView = new GridView(this);
		this.gridView.setAdapter(this.fileAdapter);
		this.gridView.setOnItemClickListener(this);
		this.gridView.setEmptyView(this.emptyView);

		this.nameLabel = new TextView(this);
		this.nameLabel.setText(R.string.file_name_label_text);
		this.fileNameEdit = new EditText(this);
		this.fileNameEdit.setFilters(new InputFilter[] { new FileNameFilter(this), new InputFilter.LengthFilter(250) });

		this.filterLabel = new TextView(this);
		this.filterLabel.setText(R.string.file_filter_label_text);

		// With no filter extra, the default filter string from resources is parsed; an empty
		// result hides the spinner.
		String filter = intent.getStringExtra("EXTRA_EXTENSION_FILTER");
		if (filter == null) {
			filter = this.getResources().getString(R.string.file_filter_default_value);
		}
		FileFilter[] filters = FileFilter.parseFilters(filter);
		this.extensionAdapter = new SpinnerItemAdapter(this);
		this.extensionAdapter.items = filters;
		this.extensionAdapter.notifyDataSetChanged();
		this.extensionSpinner = new Spinner(this);
		this.extensionSpinner.setAdapter(this.extensionAdapter);
		this.extensionSpinner.setVisibility(this.extensionSpinner.getCount() > 0 ? View.VISIBLE : View.GONE);

		// build is called only after the button bar's container has been added to root.
		this.buttonBar = new ToolbarHelper(this, R.layout.buttons_three);
		this.buttonBar.callback = this;

		LinearLayout filterRow = new LinearLayout(this);
		filterRow.setOrientation(LinearLayout.HORIZONTAL);
		filterRow.addView(this.filterLabel, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		filterRow.addView(this.extensionSpinner, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

		this.nameRow = new LinearLayout(this);
		this.nameRow.setOrientation(LinearLayout.VERTICAL);
		this.nameRow.addView(this.nameLabel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		this.nameRow.addView(this.fileNameEdit, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(this.pathView, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		root.addView(this.gridView, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0f));
		root.addView(this.emptyView, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0f));
		root.addView(filterRow, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		root.addView(this.nameRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		root.addView(this.buttonBar.container, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

		this.buttonBar.build();

		// Save mode renames the select button to "save". Choose mode hides both the name row and
		// the select button, so a choice is made by tapping a file.
		if ((this.optionFlags & 2) != 0) {
			this.setTitle(this.getResources().getString(R.string.file_save_as_isntruction_text));
			this.fileNameEdit.setVisibility(View.VISIBLE);
			String buttonText = this.getResources().getString(R.string.button_save_text);
			TextView textView = (TextView)this.buttonBar.container.findViewById(R.id.button_select);
			if (textView != null) {
				textView.setText(buttonText);
			}
		} else {
			this.setTitle(this.getResources().getString(R.string.file_choose_isntruction_text));
			this.fileNameEdit.setVisibility(View.VISIBLE);
			String buttonText = this.getResources().getString(R.string.button_select_text);
			TextView textView = (TextView)this.buttonBar.container.findViewById(R.id.button_select);
			if (textView != null) {
				textView.setText(buttonText);
			}
			this.nameRow.setVisibility(View.GONE);

			View v = this.buttonBar.container.findViewById(R.id.button_select);
			if (v != null) v.setVisibility(View.GONE);
		}

		// The spinner position is restored before setCurrentDirectory, because reloadFiles reads
		// the selected filter to list the directory. The checked paths come after it, since a new
		// directory clears the selection.
		if (savedInstanceState != null) {
			this.extensionSpinner.setSelection(savedInstanceState.getInt(SAVE_KEY_EXTENSION_SPINNER_POS, 0));
			this.gridView.onRestoreInstanceState(savedInstanceState.getParcelable(SAVE_KEY_GRIDVIEW));
			this.setCurrentDirectory(savedInstanceState.getString(SAVE_KEY_CURRENT_DIRECTORY));
			// Restoring the checked paths skips the adapter's own notification, so the listener is
			// called by hand to update the delete button.
			this.fileAdapter.checkedPaths = savedInstanceState.getStringArrayList(SAVE_KEY_CHECKED_FILES_LIST);
			this.fileAdapter.notifyDataSetChanged();
			if (this.fileAdapter.listener != null) {
				this.fileAdapter.listener.onCheckedPathsChanged();
			}
			this.setFileNameFromPath(savedInstanceState.getString(SAVE_KEY_FILENAME_EDITTEXT));
		} else {
			this.extensionSpinner.setSelection(0);
			this.setCurrentDirectory(this.initialDirectory);
			this.setFileNameFromPath(intent.getStringExtra("EXTRA_INITIAL_FILENAME"));
		}
		// Set once the directory is, since a choice of filter reloads the list.
		this.extensionSpinner.setOnItemSelectedListener(this);

		// With a single filter, its description is added to the title and the filter row is
		// hidden.
		if (this.extensionSpinner.getCount() == 1) {
			String title = this.getTitle().toString();
			this.setTitle(title + " \"" + ((FileFilter)this.extensionSpinner.getSelectedItem()).description + "\"");
			this.filterLabel.setVisibility(View.GONE);
			this.extensionSpinner.setVisibility(View.GONE);
		}

		this.setContentView(root);
		// Theme values here are the field defaults; onResume reloads the stored preferences and
		// applies them again.
		this.applyTheme();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The name field's text is saved as typed; on restore, setFileNameFromPath keeps only its
		// last path component.
		outState.putParcelable(SAVE_KEY_GRIDVIEW, this.gridView.onSaveInstanceState());
		outState.putStringArrayList(SAVE_KEY_CHECKED_FILES_LIST, this.fileAdapter.checkedPaths);
		outState.putString(SAVE_KEY_FILENAME_EDITTEXT, this.fileNameEdit.getText().toString());
		outState.putInt(SAVE_KEY_EXTENSION_SPINNER_POS, this.extensionSpinner.getSelectedItemPosition());
		outState.putString(SAVE_KEY_CURRENT_DIRECTORY, this.currentDirectory);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Loads every preference, registers for later changes, reloads the listing since files may
	 * have changed while paused, then starts the watcher.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		this.loadPreferences(sp, null);
		sp.registerOnSharedPreferenceChangeListener(this);

		this.reloadFiles();

		this.directoryWatcher.start();
	}

	@Override
	protected void onPause() {
		// Stops the watcher and unregisters the preference listener before the activity pauses,
		// undoing onResume.
		this.directoryWatcher.stop();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}
}
