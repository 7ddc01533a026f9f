/*
 * Shows the entries of one directory in a grid and returns the absolute path of a tapped
 * non-directory entry to the caller as EXTRA_SELECTED_FILE_PATH with RESULT_OK. refreshList reads
 * the StorageWatcher status and, when the directory is usable, lists it through FileFilter4 and
 * sorts it with FileComparator (directories first); otherwise it empties the list so the empty
 * view shows a status message. Row check boxes add or remove absolute paths in checkedFiles, which
 * drives the delete bar and is kept across recreation in the saved state. Deletion is confirmed
 * through dialog 1, and colours and text size come from shared preferences, reloaded in onResume
 * and on each change while resumed.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnovo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FileBrowserActivity extends BaseReportActivity implements AdapterView.OnItemClickListener,
ToolbarHelper.ToolbarCallback, StorageWatcher.StorageWatcherCallback,
SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Set from EXTRA_INITIAL_DIRECTORY in onCreate and given to the watcher; refreshList builds
	 * its File from it each time.
	 */
	private String currentDirectory;
	/**
	 * Read from EXTRA_EXTENSION_FILTER in onCreate; package-visible, so other classes in app.ui
	 * can read it.
	 */
	String[] extensionFilter;
	private GridView gridView;
	private FileListAdapter adapter;
	/**
	 * Sorted listing bound by the adapter; null whenever the directory cannot be listed, which
	 * makes getCount return 0 and the empty view show.
	 */
	private File[] files;
	/**
	 * Row text size in pixels, converted by UiUtils.ptToPx from a point size that defaults to 5
	 * pt.
	 */
	private float itemTextSizePx;
	/**
	 * Defaults used until loadPreferences reads stored values; itemBackgroundColor starts equal to
	 * the menu background.
	 */
	private int menuBackgroundColor = Color.rgb(233, 233, 233);
	private int itemBackgroundColor = menuBackgroundColor;
	private int itemTextColor = Color.DKGRAY;
	private int itemHighlightColor = Color.rgb(0, 38, 154);
	private int dividerColor = Color.DKGRAY;
	private int itemPressedColor = Color.rgb(233, 233, 233);
	/**
	 * Rebuilt by applyColors; while null, getView leaves the row's own text colours and background
	 * alone.
	 */
	private ColorStateList itemTextColors;
	private StorageWatcher directoryWatcher;
	/**
	 * Absolute paths of checked rows, created on the first check, kept free of duplicates by
	 * onItemCheckedChanged and restored from the saved state.
	 */
	private ArrayList<String> checkedFiles;
	/**
	 * This is true only while deleteCheckedFiles runs, so onStorageChanged does not post a refresh
	 * for the activity's own deletions.
	 */
	private boolean deleting;
	private TextView emptyView;
	/**
	 * Delete bar, visible only while checkedFiles has at least one entry.
	 */
	private ToolbarHelper bottomBar;
	
	/**
	 * Maps watcher status 0, 1 and 2 to an empty-view message; any other status keeps the
	 * nonexistent-directory text. Only status 0 with an existing directory lists files; every
	 * other case sets files to null so the grid empties and the message shows.
	 */
	final void refreshList() {
		int mode = directoryWatcher.status;
		int messageId = R.string.file_directory_nonexistent_text;
		
		switch (mode) {
		case 0:
			messageId = R.string.file_directory_nonexistent_text;
			break;
			
		case 1:
			messageId = R.string.file_directory_busy_text;
			break;
			
		case 2:
			messageId = R.string.file_directory_not_found_text;
			break;
		}
		
		// Status 0 can still mean the chosen directory itself is gone, which gets its own message.
		File currentDir =  new File(currentDirectory);
		if (mode == 0 && !currentDir.isDirectory())
			messageId = R.string.file_current_directory_nonexistent_text;
		
		emptyView.setText(messageId);
		
		if (mode == 0 && currentDir.isDirectory()) {
			String fileSeparator = System.getProperty("file.separator");
			FileFilter4 fileFilter = new FileFilter4(this, fileSeparator);
			
			// listFiles returns null when the path is not a directory or an I/O error occurs, so
			// sorting is skipped and getCount then reports 0.
			files = currentDir.listFiles(fileFilter);
			
			if (files != null) {
				FileComparator fileComparator = new FileComparator(this);
				Arrays.sort(files, fileComparator);
			}
			
			// Both branches notify so the grid redraws from the new array or switches to the empty
			// view.
			adapter.notifyDataSetChanged();
		} else {
			files = null;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Enables the delete button and shows the bar when any file is checked; otherwise it stops any
	 * running animation on the bar and hides it with GONE so it takes no layout space.
	 */
	private void updateSelectionState() {
		boolean selected = (checkedFiles != null && checkedFiles.size() > 0);
		
		View menuItem = bottomBar.container.findViewById(R.id.button_delete);
		if (menuItem != null) menuItem.setEnabled(selected);
		
		if (selected) {
			bottomBar.show();
		} else {
			bottomBar.container.clearAnimation();
			bottomBar.container.setVisibility(View.GONE);
		}
	}
	
	/**
	 * With confirm true this only opens the confirmation dialog and returns; with false it deletes
	 * each checked path, clears the selection and relists once.
	 */
	final void deleteCheckedFiles(boolean confirm) {
		if (confirm) {
			showDialog(1);
			return;
		}
		
		// While deleting is true, onStorageChanged posts no refresh, so the single refreshList at
		// the end runs after the flag is cleared.
		deleting = true;
		
		// checkedFiles must be non-null here; the delete button is enabled only while it has
		// entries.
		for (String item: checkedFiles) {
			File file = new File(item);
			file.delete();
		}
		
		clearCheckedFiles();
		
		UiUtils.notifyMediaMounted(this);
		
		deleting = false;
		
		refreshList();
	}
	
	/**
	 * Does nothing when nothing is checked, so no redraw or bar change happens; otherwise it
	 * empties the list, redraws rows unchecked and hides the bar.
	 */
	private void clearCheckedFiles() {
		if (checkedFiles != null && checkedFiles.size() > 0) {
			checkedFiles.clear();
			adapter.notifyDataSetChanged();
			updateSelectionState();
		}
	}
	
	private void applyColors() {
		// States are matched in order, so pressed or focused enabled rows take itemPressedColor
		// before the plain enabled entry, and the empty set is the fallback.
		int[][] stateList = new int[][] {
				new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed},
				new int[] {android.R.attr.state_enabled, android.R.attr.state_focused},
				new int[] {android.R.attr.state_enabled},
				new int[0],
		};
		
		int colors[] = new int[] {
			itemPressedColor, itemPressedColor, itemTextColor, itemTextColor
		};
		
		itemTextColors = new ColorStateList(stateList, colors);
		
		if (emptyView != null) {
			emptyView.setBackgroundColor(menuBackgroundColor);
			emptyView.setTextColor(itemTextColor);
		}
		
		if (gridView != null) {
			// The column width comes from measuring a sample row holding two 20-character strings
			// of M at the current text size, so each column fits about that much text; AUTO_FIT
			// then picks how many columns fit the grid width.
			CheckableFileRow measureView = new CheckableFileRow(this);
			measureView.setTextSizePx(itemTextSizePx);
			measureView.setFileInfo(this, "MMMMMMMMMMMMMMMMMMMM", "MMMMMMMMMMMMMMMMMMMM", false);
			measureView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			
			int width = measureView.getMeasuredWidth();
			
			gridView.setColumnWidth(width);
			gridView.setNumColumns(GridView.AUTO_FIT);
			gridView.setBackgroundColor(menuBackgroundColor);

			// Makes visible rows rebind so they pick up the new colours and text size.
			gridView.invalidateViews();
		}
	}
	
	/**
	 * A null key reloads every setting, as onResume does; a named key reloads only that setting.
	 * applyColors runs on every call, whatever the key.
	 */
	private void loadPreferences(SharedPreferences sharedPrefs, String key) {
		if (key == null || "PREFERENCE_KEY_REPORT_ITEM_TEXT_SIZE_PT".equals(key)) {
			// A stored value of another type throws ClassCastException, which is swallowed so the
			// 5 pt default is used.
			float textSizePt = 5.0f;
			try {
				textSizePt = sharedPrefs.getFloat("PREFERENCE_KEY_REPORT_ITEM_TEXT_SIZE_PT", textSizePt);
			} catch (ClassCastException e) {}
			
			itemTextSizePx = UiUtils.ptToPx(this, textSizePt);
		}
		
		if (key == null || "PREFERENCE_KEY_MENU_BK_COLOR".equals(key)) {
			menuBackgroundColor = sharedPrefs.getInt("PREFERENCE_KEY_MENU_BK_COLOR", menuBackgroundColor);
		}
	
		if (key == null || "PREFERENCE_KEY_MENU_ITEM_TEXT_COLOR".equals(key)) {
			itemTextColor = sharedPrefs.getInt("PREFERENCE_KEY_MENU_ITEM_TEXT_COLOR", itemTextColor);
		}
		
		if (key == null || "PREFERENCE_KEY_MENU_ITEM_BK_COLOR".equals(key)) {
			itemBackgroundColor = sharedPrefs.getInt("PREFERENCE_KEY_MENU_ITEM_BK_COLOR", itemBackgroundColor);
		}
		
		if (key == null || "PREFERENCE_KEY_MENU_ITEM_HIGHLIGHT_COLOR".equals(key)) {
			itemHighlightColor = sharedPrefs.getInt("PREFERENCE_KEY_MENU_ITEM_HIGHLIGHT_COLOR", itemHighlightColor);
		}
		
		if (key == null || "PREFERENCE_KEY_MENU_DIVIDER_COLOR".equals(key)) {
			dividerColor = sharedPrefs.getInt("PREFERENCE_KEY_MENU_DIVIDER_COLOR", dividerColor);
		}
		
		applyColors();
	}
	
	/**
	 * Binds files to CheckableFileRow views and receives their check changes, keeping checkedFiles
	 * in step with the rows.
	 */
	final class FileListAdapter extends BaseAdapter implements CheckableFileRow.RowCheckListener {
		private FileBrowserActivity activity = FileBrowserActivity.this;
		
		@Override
		public final int getCount() {
			if (activity.files == null)
				return 0;
			else
				return activity.files.length;
		}

		@Override
		public final Object getItem(int position) {
			if (activity.files == null) return null;
			return activity.files[position];
		}

		@Override
		public final long getItemId(int position) {
			// Ids follow position, not the file: position 3 gives 103, and the same id can mean
			// another file after a relist.
			return position + 100;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows may hold another file, so each bind resets colours, text, check state,
			// listener and tag.
			CheckableFileRow reportView = (CheckableFileRow)convertView;
			if (reportView == null)
				reportView = new CheckableFileRow(activity);
			
			if (itemTextColors != null) {
				reportView.setTextColors(itemTextColors);
				
				// A new background per bind: highlight colour when pressed or focused while
				// enabled, item background otherwise.
				StateListDrawable bkDrawable = new StateListDrawable();
				
				bkDrawable.addState(new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed}, new ColorDrawable(itemHighlightColor));
				bkDrawable.addState(new int[] {android.R.attr.state_enabled, android.R.attr.state_focused}, new ColorDrawable(itemHighlightColor));
				bkDrawable.addState(new int[] {android.R.attr.state_enabled}, new ColorDrawable(itemBackgroundColor));
				bkDrawable.addState(new int[0], new ColorDrawable(itemBackgroundColor));
				
				reportView.setBackgroundDrawable(bkDrawable);
			}
			
			reportView.setTextSizePx(itemTextSizePx);
			
			// files is non-null here because the grid asks for views only for positions below
			// getCount, which is 0 when files is null.
			File item = activity.files[position];
			String filesizeStr = UiUtils.formatFileSize(item.length());
			
			reportView.setFileInfo(activity, item.getName(), filesizeStr, false);
			
			reportView.setCheckable(true);
			
			String fullname = item.getAbsolutePath();
			
			// Linear search by exact path, repeated for each bound row, so its cost grows with the
			// number of checked files.
			boolean checked = false;
			
			if (activity.checkedFiles != null) {
				for (String str: activity.checkedFiles) {
					if (str.compareTo(fullname) == 0) {
						checked = true;
						break;
					}						
				}
			}
			
			reportView.setChecked(checked, false);
			reportView.setOnCheckedChangeListener(this);
			// The tag carries the absolute path that onItemCheckedChanged reads to find the entry.
			reportView.setTag(fullname);
			
			return reportView;
		}

		@Override
		public final void onItemCheckedChanged(CheckableFileRow item, boolean checked) {
			// On check, the path is added only if absent; on uncheck, its first match is removed.
			// The delete bar is updated only when the list actually changed.
			String fullname = (String)item.getTag();			
			
			if (activity.checkedFiles == null)
				activity.checkedFiles = new ArrayList<String>();
			
			if (checked) {
				boolean exist = false;
				
				for (String str: activity.checkedFiles) {
					if (str.compareTo(fullname) == 0) {
						exist = true;
						break;
					}
				}
				
				if (!exist) {
					activity.checkedFiles.add(fullname);
					activity.updateSelectionState();
				}
			} else {
				for (String str: activity.checkedFiles) {
					if (str.compareTo(fullname) == 0) {
						// The loop breaks right after remove; continuing a for-each over an
						// ArrayList after removing from it would throw
						// ConcurrentModificationException.
						activity.checkedFiles.remove(str);
						activity.updateSelectionState();
						break;
					}
				}
			}
		}		
	}

	/**
	 * Watcher events during the activity's own deletion are ignored; otherwise runOnUiThread runs
	 * RefreshTask on the UI thread, at once if already there.
	 */
	@Override
	public final void onStorageChanged() {
		if (deleting)
			return;
		
		runOnUiThread(new RefreshTask(this));
	}

	@Override
	public final void onViewClicked(int actionId) {
		switch (actionId) {
		// The delete button asks for confirmation rather than deleting at once.
		case R.id.button_delete:
			deleteCheckedFiles(true);
			break;
		}
	}
	
	@Deprecated
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 1 is the delete confirmation: No only dismisses, Yes goes to
		// ConfirmClickListener4; other ids go to the superclass.
		switch (id) {
		case 1:
			AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this);
			deleteDialog.setMessage(R.string.dialog_message_confirm_delete);
			deleteDialog.setPositiveButton(R.string.button_yes, new ConfirmClickListener4(this));
			deleteDialog.setNegativeButton(R.string.button_no, null);
			return deleteDialog.create();
		}
		
		return super.onCreateDialog(id);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping a file returns its path and closes the activity; tapping a directory does
		// nothing.
		File file = (File)adapter.getItem(position);
		
		if (!file.isDirectory()) {
			Intent data = new Intent();
			data.putExtra("EXTRA_SELECTED_FILE_PATH", file.getAbsolutePath());
			setResult(Activity.RESULT_OK, data);
			finish();
			return;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
		loadPreferences(sharedPrefs, key);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up in the action bar behaves like Back.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UiUtils.setHomeAsUpEnabled(this, true);		
		
		// Default size until onResume loads the stored one.
		itemTextSizePx = UiUtils.ptToPx(this, 5.0f);
		
		adapter = new FileListAdapter();
		
		// Transparent until applyColors gives it the menu background.
		emptyView = new TextView(this);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setBackgroundColor(Color.TRANSPARENT);
		
		gridView = new GridView(this);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		gridView.setEmptyView(emptyView);
		
		bottomBar = new ToolbarHelper(this, R.layout.delete_bar);
		bottomBar.callback = this;
		
		directoryWatcher = new StorageWatcher(this);
		directoryWatcher.listener = this;
		
		// Grid and empty view share the space by equal weight, and the delete bar sits at the
		// bottom at its own height.
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		layout.addView(gridView, params);
		
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		layout.addView(emptyView, params);
		
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(bottomBar.container, params);
		
		setContentView(layout);

		// Runs after the grid exists, so the first column width is measured at 5 pt; onResume
		// measures again with stored preferences.
		applyColors();
		
		Intent intent = getIntent();
		extensionFilter = intent.getStringArrayExtra("EXTRA_EXTENSION_FILTER");
		String initDirectory = intent.getStringExtra("EXTRA_INITIAL_DIRECTORY");
		
		// On a new instance currentDirectory is null, so this branch sets the directory, points
		// the watcher at it, titles the activity and lists it.
		if (currentDirectory == null || currentDirectory.compareTo(initDirectory) != 0) {
			clearCheckedFiles();
			currentDirectory = initDirectory;
			directoryWatcher.setPath(currentDirectory);
			setTitle(currentDirectory);
			refreshList();
			adapter.notifyDataSetChanged();
		}
		
		// The checked list restored here replaces the one cleared above, so selections and the
		// grid's scroll state survive recreation.
		if (savedInstanceState != null) {
			checkedFiles = savedInstanceState.getStringArrayList("SAVE_KEY_CHECKED_FILES_LIST");
			if (checkedFiles != null)
				adapter.notifyDataSetChanged();
			
			gridView.onRestoreInstanceState(savedInstanceState.getParcelable("SAVE_KEY_GRIDVIEW"));
		}
		// The delete bar shows only while files are checked.
		updateSelectionState();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Without checked files the list key is absent, and onCreate then reads null.
		outState.putParcelable("SAVE_KEY_GRIDVIEW", gridView.onSaveInstanceState());
		if (checkedFiles != null)
			outState.putStringArrayList("SAVE_KEY_CHECKED_FILES_LIST", checkedFiles);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		// All preferences are reloaded and the list rebuilt before the watcher starts, since
		// either may have changed while paused; the listener is registered only while resumed.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		loadPreferences(sharedPrefs, null);
		sharedPrefs.registerOnSharedPreferenceChangeListener(this);
		
		refreshList();
		
		directoryWatcher.start();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		// Undoes onResume before super.onPause: the watcher stops and the preference listener is
		// removed.
		directoryWatcher.stop();
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
		
		super.onPause();
	}
}
