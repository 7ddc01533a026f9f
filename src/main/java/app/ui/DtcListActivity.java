/*
 * Builds a screen with a DTC list view stacked over an empty-state text view. On first creation it
 * fills them from a report record, and on recreation it restores their text, title and list state
 * from the saved bundle. The static applyPreferences reads colour and text-size preferences into
 * both views: onResume calls it for every key, then onSharedPreferenceChanged calls it for each
 * changed key until onPause unregisters. processIntent mounts the current report, reads the record
 * info and loads the DTC data, then sets the title and list or shows an error message.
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
import com.melnovo.dtc.DtcRecordFile;
import com.melnovo.report.Report;

/**
 * Lists DTC records from the report record whose number arrives in the intent. Its colours and
 * text size track shared preferences while it is resumed.
 */
public class DtcListActivity extends BaseReportActivity
implements SharedPreferences.OnSharedPreferenceChangeListener {

	private TextView emptyView;
	private DtcListView listView;
	
	/**
	 * Bundle keys shared by onSaveInstanceState and the restore branch of onCreate, so both must
	 * use the same strings.
	 */
	private static String saveKeyListView;
	private static String saveKeyEmptyView;
	private static String saveKeyTitle;
	
	static {
		saveKeyListView = "SAVE_KEY_DTCLISTVIEW";
		saveKeyEmptyView = "SAVE_KEY_EMPTYVIEW";
		saveKeyTitle = "SAVE_KEY_TITLE";
	}
	
	public DtcListActivity() {
		
	}
	
	/**
	 * A null key applies every preference, while a named key applies only its own block. The
	 * highlighted text colour and the empty view background are set on every call whatever the
	 * key.
	 */
	static void applyPreferences(DtcListView listView, TextView emptyView, SharedPreferences prefs, String key) {
		// The setters run while suspended is true. It is then cleared and applyPendingChanges is
		// called once after all list-view preferences, before the empty view is touched.
		listView.suspended = true;
		
		if (
			key == null ||
			"PREFERENCE_KEY_DTC_ITEM_TEXT_SIZE_PT".equals(key)
		) {
			// If the stored value is not a float, getFloat throws ClassCastException and the 8 pt
			// default stays, so a value saved as an int gives 8 pt.
			float textSizePt = 8;
			try {
				textSizePt = prefs.getFloat("PREFERENCE_KEY_DTC_ITEM_TEXT_SIZE_PT", 8);
			} catch (ClassCastException cce) {}
			float px = UiUtils.ptToPx(listView.getContext(), textSizePt);
			listView.setTextSize(px);
		}
		
		if (
			key == null ||
			"PREFERENCE_KEY_DTC_WINDOW_BK_COLOR".equals(key)
		) {
			// Each colour falls back to the list view's current field, so a missing preference
			// leaves that colour unchanged.
			listView.setBkColor(
				prefs.getInt(
					"PREFERENCE_KEY_DTC_WINDOW_BK_COLOR",
					listView.bkColor
				)
			);
		}
		
		if (
			key == null ||
			"PREFERENCE_KEY_DTC_ITEM_TEXT_COLOR".equals(key)
		) {
			listView.setItemTextColor(
				prefs.getInt(
					"PREFERENCE_KEY_DTC_ITEM_TEXT_COLOR",
					listView.itemTextColor
				)
			);
		}
		
		if (
			key == null ||
			"PREFERENCE_KEY_DTC_ITEM_BK_COLOR".equals(key)
		) {
			listView.setItemBkColor(
				prefs.getInt(
					"PREFERENCE_KEY_DTC_ITEM_BK_COLOR",
					listView.itemBkColor
				)
			);
		}
		
		if (
			key == null ||
			"PREFERENCE_KEY_DTC_ITEM_HIGHLIGHT_COLOR".equals(key)
		) {
			listView.setItemBkColorHighlight(
				prefs.getInt(
					"PREFERENCE_KEY_DTC_ITEM_HIGHLIGHT_COLOR",
					listView.itemBkColorHighlight
				)
			);
		}
		
		if (
			key == null ||
			"PREFERENCE_KEY_DTC_DIVIDER_COLOR".equals(key)
		) {
			listView.setDividerColor(
				prefs.getInt(
					"PREFERENCE_KEY_DTC_DIVIDER_COLOR",
					listView.dividerColor
				)
			);
		}
		
		// Highlighted item text takes the colour held in the itemBkColor field.
		listView.setItemTextColorHighlight(
			listView.itemBkColor
		);
		
		listView.suspended = false;
		listView.applyPendingChanges();
		
		if (
			key == null ||
			"PREFERENCE_KEY_DTC_NODTC_TEXT_COLOR".equals(key)
		) {
			// Unlike the list colours, a missing value here falls back to Color.DKGRAY rather than
			// the current colour.
			emptyView.setTextColor(
				prefs.getInt(
					"PREFERENCE_KEY_DTC_NODTC_TEXT_COLOR",
					Color.DKGRAY
				)
			);
		}
		
		emptyView.setBackgroundColor(
			listView.bkColor
		);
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
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		applyPreferences(listView, emptyView, sharedPreferences, key);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UiUtils.setHomeAsUpEnabled(this, true);
		
		emptyView = new TextView(this);
		emptyView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		emptyView.setBackgroundColor(Color.TRANSPARENT);
		
		listView = new DtcListView(this);
		
		listView.setEmptyView(emptyView);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(
			listView,
			new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT,
				1
			)
		);
		layout.addView(
			emptyView,
			new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT,
				1
			)
		);
		
		setContentView(layout);
		
		// Only a fresh start reads the record; on recreation nothing is reloaded and the saved
		// empty text, title and list state are restored instead.
		if (savedInstanceState == null) {
			processIntent(getIntent());
		} else {
			CharSequence text = savedInstanceState.getCharSequence(saveKeyEmptyView);
			if (text != null) emptyView.setText(text);
			
			text = savedInstanceState.getCharSequence(saveKeyTitle);
			if (text != null) setTitle(text);
			
			listView.onRestoreInstanceState(savedInstanceState.getParcelable(saveKeyListView));
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Applying all keys before registering brings the views up to date with any changes made
		// while paused.
		applyPreferences(listView, emptyView, prefs, null);
		prefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onPause() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        CharSequence text = emptyView.getText();
        if (text != null) outState.putCharSequence(saveKeyEmptyView, text);
        outState.putCharSequence(saveKeyTitle, getTitle());
        outState.putParcelable(saveKeyListView, listView.onSaveInstanceState());
    }
    
    /**
     * The record number defaults to 0 when the extra is missing. Each step runs only while the
     * result is still a valid id. closeFile runs only after a successful mount.
     */
    private void processIntent(Intent i) {
    	int recordNumber = i.getIntExtra("EXTRA_RECORD_FILENAME", 0);
    	DtcRecordFile dtcrf = new DtcRecordFile();
    	DtcRecordFile.DtcRecordData dtcrd = new DtcRecordFile.DtcRecordData();
    	int result = Report.mountCurrent();
    	if (ReportUtils.isValidId(result)) {
	    	// Later steps read results through dtcrd, the same object now held in dtcrf.data.
	    	dtcrf.data = dtcrd;
	    	dtcrf.data.report = new Report.FileInfo();
	    	// getRecordInfo fills dtcrd.report, whose createTime appears in the title.
	    	result = Report.getRecordInfo(recordNumber, dtcrf.data.report);
	    	if (ReportUtils.isValidId(result)) {
	    		result = dtcrf.load(Report.getFsHandle(), recordNumber, false);
	    	}
	    	Report.closeFile();
    	}
    	if (ReportUtils.isValidId(result)) {
	    	// The title is the record title followed by the formatted creation time in brackets,
	    	// as in "Title (time)".
	    	setTitle(
	    		dtcrd.title + 
	    		" (" + 
	    		Report.formatFileTime(this, dtcrd.report.createTime) +
	    		")"
	    	);
	    	listView.setDtcFormatEntries(dtcrd.formatEntries);
			listView.setDtcArrayList(dtcrd.items);
			emptyView.setText(R.string.msg_dtc_read);
    	} else {
    		// On any failure the list is emptied and the empty view shows the message resource
    		// that ReportUtils maps from the failing result code.
    		listView.setDtcItemCount(0);
    		emptyView.setText(ReportUtils.getResourceId(result));
    	}
	}
}
