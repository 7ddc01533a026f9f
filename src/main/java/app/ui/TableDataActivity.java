/*
 * Shows the rows of one stored table data record, picked by the integer extra
 * EXTRA_RECORD_FILENAME, in a TableView with a message view that appears when the table is empty.
 * On first creation it mounts the current report storage, reads the record's file info and loads
 * the record, then sets the title and rows or an error message; on recreation it restores the
 * message and the table's saved state instead of loading again. Appearance comes from shared
 * preferences, applied in onResume and on each change while resumed.
 */
package app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnovo.R;
import com.melnovo.report.Report;
import com.melnovo.tabledata.TableDataRecordFile;

public class TableDataActivity extends BaseReportActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private TableView tableView;
	private TextView emptyView;
	/**
	 * Intent extra key for the record number; public so callers can fill it.
	 */
	public static String recordFilenameExtra = "EXTRA_RECORD_FILENAME";
	private static String tableDataViewSaveKey = "SAVE_KEY_TABLE_DATA_VIEW";
	
	/**
	 * A null key applies every setting, as onResume does; a named key applies only that one. The
	 * setters run with layoutFrozen true, and refreshLayout runs once after it is cleared.
	 */
	private void applyPreferences(SharedPreferences sharedPrefs, String key) {
		tableView.layoutFrozen = true;
		
		if (key == null || "PREFERENCE_KEY_TABLEDATA_ITEM_TEXT_SIZE_PT".equals(key)) {
			// Default 8 pt; a stored value of another type throws ClassCastException, which is
			// swallowed so the default is used.
			float textSizePt = 8.0f;
			try {
				textSizePt = sharedPrefs.getFloat("PREFERENCE_KEY_TABLEDATA_ITEM_TEXT_SIZE_PT", textSizePt);
			} catch (ClassCastException e) {}
			
			float textSizePx = UiUtils.ptToPx(this, textSizePt);			
			tableView.setTextSizePx(textSizePx);
		}
		
		if (key == null || "PREFERENCE_KEY_TABLEDATA_WINDOW_BK_COLOR".equals(key)) {
			// Each default is the view's current value, so a missing preference keeps what the
			// table already has.
			int bk = sharedPrefs.getInt("PREFERENCE_KEY_TABLEDATA_WINDOW_BK_COLOR", tableView.bkColor);
			tableView.setBkColor(bk);
		}
		
		if (key == null || "PREFERENCE_KEY_TABLEDATA_ITEM_TEXT_COLOR".equals(key)) {
			int color = sharedPrefs.getInt("PREFERENCE_KEY_TABLEDATA_ITEM_TEXT_COLOR", tableView.itemTextColor);
			tableView.setItemTextColor(color);
		}
		
		if (key == null || "PREFERENCE_KEY_TABLEDATA_ITEM_VALUE_COLOR".equals(key)) {
			int color = sharedPrefs.getInt("PREFERENCE_KEY_TABLEDATA_ITEM_VALUE_COLOR", tableView.itemValueColor);
			tableView.setItemValueColor(color);
		}
		
		if (key == null || "PREFERENCE_KEY_TABLEDATA_ITEM_VALUE_BOLD".equals(key)) {
			boolean bold = sharedPrefs.getBoolean("PREFERENCE_KEY_TABLEDATA_ITEM_VALUE_BOLD", tableView.valueBold);
			tableView.setItemValueBoldText(bold);
		}
		
		if (key == null || "PREFERENCE_KEY_TABLEDATA_ITEM_BK_COLOR".equals(key)) {
			int color = sharedPrefs.getInt("PREFERENCE_KEY_TABLEDATA_ITEM_BK_COLOR", tableView.itemBkColor);
			tableView.setItemBkColor(color);
		}
		
		if (key == null || "PREFERENCE_KEY_TABLEDATA_ITEM_HIGHLIGHT_COLOR".equals(key)) {
			int color = sharedPrefs.getInt("PREFERENCE_KEY_TABLEDATA_ITEM_HIGHLIGHT_COLOR", tableView.itemBkColorHighlight);
			tableView.setItemBkColorHighlight(color);
		}
		
		if (key == null || "PREFERENCE_KEY_TABLEDATA_DIVIDER_COLOR".equals(key)) {
			int color = sharedPrefs.getInt("PREFERENCE_KEY_TABLEDATA_DIVIDER_COLOR", tableView.dividerColor);
			tableView.setDividerColor(color);
		}
		
		// Highlighted text and values are always set to the item background colour, on every call
		// whatever the key.
		tableView.setItemTextColorHighlight(tableView.itemBkColor);
		tableView.setItemValueColorHighlight(tableView.itemBkColor);
		tableView.layoutFrozen = false;
		tableView.refreshLayout();
		
		// Applied after the table refresh; defaults to dark gray, and the empty view background
		// always follows the table background.
		if (key == null || "PREFERENCE_KEY_TABLEDATA_EMPTY_TEXT_COLOR".equals(key)) {
			int color = sharedPrefs.getInt("PREFERENCE_KEY_TABLEDATA_EMPTY_TEXT_COLOR", Color.DKGRAY);
			emptyView.setTextColor(color);
		}
		
		emptyView.setBackgroundColor(tableView.bkColor);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
		applyPreferences(sharedPrefs, key);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UiUtils.setHomeAsUpEnabled(this, true);
		
		emptyView = new TextView(this);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setBackgroundColor(Color.TRANSPARENT);
		
		tableView = new TableView(this);
		tableView.setEmptyView(emptyView);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		layout.addView(tableView, params);
		
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		layout.addView(emptyView, params);
		
		// The record is not loaded again on recreation; the message and the table's own saved
		// state are restored.
		if (savedInstanceState != null) {
			CharSequence message = savedInstanceState.getCharSequence("EMPTY_VIEW_SAVE_KEY");
			
			if (message != null)
				emptyView.setText(message);
			
			tableView.onRestoreInstanceState(savedInstanceState.getParcelable(tableDataViewSaveKey));
		} else {
			Intent intent = getIntent();
			// Record number 0 is used when the extra is missing.
			int filenumber = intent.getIntExtra(recordFilenameExtra, 0);
				
			TableDataRecordFile dataRecord = new TableDataRecordFile();
			TableDataRecordFile.Header header = new TableDataRecordFile.Header();

			// result holds the mount result, then the load result. Any invalid value gives an
			// empty table and a message from ReportUtils.getResourceId.
			int result = Report.mountCurrent();
			if (ReportUtils.isValidId(result)) {
				header.recordInfo = new Report.FileInfo();
				// Заполняем структуру FileInfo данными записи с указанным номером
				Report.getRecordInfo(filenumber, header.recordInfo);
				dataRecord.header = header;
				result = dataRecord.load(Report.getFsHandle(), filenumber, false);
				// closeFile runs only after a valid mount, once the load has finished, whatever
				// its result.
				Report.closeFile();
			}
			
			if (ReportUtils.isValidId(result)) {
				// The title joins header.title as filled by the load with the record's creation
				// time formatted by Report.formatFileTime.
				setTitle(header.title + " (" + Report.formatFileTime(this, header.recordInfo.createTime) + ")");
				tableView.setItemArrayList(header.records);
				// This message shows only if the loaded record has no rows.
				emptyView.setText(R.string.str_no_rows);
			} else {
				// Any failure leaves an empty table and a message chosen from the result code.
				tableView.setItemCount(0, 0);
				emptyView.setText(ReportUtils.getResourceId(result));
			}
		}
		
		setContentView(layout);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		applyPreferences(sharedPrefs, null);
		sharedPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
		
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The message is saved so recreation can show it without loading the record again.
		CharSequence message = emptyView.getText();
		if (message != null)
			outState.putCharSequence("EMPTY_VIEW_SAVE_KEY", message);
		
		outState.putParcelable(tableDataViewSaveKey, tableView.onSaveInstanceState());
	}
}
