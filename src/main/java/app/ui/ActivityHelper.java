/*
 * Shows a table read from a ServiceInfo and kept current by a ServiceTaskItem worker, which
 * reports back through onProgress. onCreate builds a vertical layout with an optional hint header,
 * the table, an empty view and a row of action buttons, registers itself as the worker's callback,
 * and starts the worker paused. Each progress-1 report copies every row into one reusable ItemRow
 * and hands it to the table. Row clicks, action buttons and the save button disable the controls
 * and run background runnables, which use runOperation to wait for the worker and resume it. The
 * worker and the running, saveEnabled and dirty flags survive recreation through saveState, and
 * display preferences are applied on resume and on every change.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnovo.LcString;
import com.melnovo.R;
import com.melnovo.ServiceInfo;
import com.melnovo.report.Report;
import com.melnovo.tabledata.TableDataRecordFile;

public class ActivityHelper extends BaseActivity implements
		TimedWorker.ProgressListener,
		AdapterView.OnItemClickListener,
		SharedPreferences.OnSharedPreferenceChangeListener,
		View.OnClickListener {
	/**
	 * Bundle key for the table view's own parcelable state, written in onSaveInstanceState and
	 * read back in onRestoreInstanceState.
	 */
	private static String tableDataKey = "SAVE_KEY_TABLE_DATA_VIEW";
	/**
	 * Intent extra holding the long handed to the ServiceInfo constructor; 0 is used when the
	 * extra is absent.
	 */
	public static String serviceInfoKey = "SERVICE_INFO_POINTER_NAME";

	ServiceInfo serviceInfo;
	/**
	 * Read once in onCreate together with columnCount; onProgress relies on these values and does
	 * not re-read them from serviceInfo.
	 */
	private int rowCount;
	int columnCount;
	private TextView emptyView;
	private TextView headerView;
	/**
	 * True from a fresh start until the first progress-1 report; it drives the progress indicator
	 * in onResume and onPause and disables the export menu item.
	 */
	private boolean running;
	/**
	 * When set, the next progress-1 report calls endProgress once more and clears the flag, on top
	 * of the call made for running.
	 */
	boolean dirty;
	TableView tableView;
	ServiceTaskItem worker;
	/**
	 * Indexed by action-button number, so button i has view id 100 + i.
	 */
	private Button[] itemButtons;
	/**
	 * Gates the save button and both confirm dialogs: the save click in onClick and leaving in
	 * canFinish.
	 */
	boolean saveEnabled;
	private Button saveButton;
	/**
	 * One buffer reused for every row passed to setItem; it is rebuilt when its width no longer
	 * matches columnCount.
	 */
	ItemRow rowBuffer;

	@Override
	public final void onProgress(int progress, int info) {
		// Detaches under the worker lock, the same lock used when attaching, so no report arrives
		// after finish.
		if (progress == 0) {
			// detach from the worker and close
			synchronized (worker) {
				worker.callback = null;
			}
			finish();
			return;
		}
		
		/* disable wait cursor */
		if (progress == 1) {
			// Both flags are checked on their own, so when both are set endProgress is called
			// twice.
			if (running) {
				endProgress();
				running = false;
			}
			if (dirty) {
				endProgress();
				dirty = false;
			}
		}
		
		if (isFinishing())
			return;
		
		// The switch runs for every read status (progress 1), and for other states with a zero
		// code. Progress 2 or 4 with any other info skips the switch and ends the activity with
		// that code.
		if (progress == 1
				|| progress != 2
				&& progress != 4
				|| KeyUtils.isZeroCode(info)) {
			
			// Only case 1 is handled; for any other progress that passes the test above, for
			// example 2 with a zero code or 3 with any code, nothing happens.
			switch (progress) {
			case 1: {
				if (KeyUtils.isZeroCode(info)) {
					tableView.setItemCount(rowCount, columnCount);
					if (rowCount == 0) {
						emptyView.setText(R.string.str_no_rows);
					}
					else {
						if (rowBuffer == null || rowBuffer.string.length != columnCount) {
							rowBuffer = new ItemRow(columnCount);
						}
						for (int x = 0; x < rowCount; x++) {
							// Header rows fill only cell 0; the other cells keep whatever an
							// earlier row left in the buffer.
							rowBuffer.isHeader = serviceInfo.isTableItemHeader(x);
							int cellCount = rowBuffer.isHeader ? 1 : columnCount;

							for (int y = 0; y < cellCount; y++) {
								int s = serviceInfo.getTableItemReadStatus(x, y);

								// A zero status copies the live cell. A ten status sets info to
								// 10, skips the rest of this row and lets the later loop rows
								// continue. Any status other than 32 shows "---" in every
								// language. Status 32 reuses the table's current cell.
								if (KeyUtils.isZeroCode(s)) {
									rowBuffer.color[y] = serviceInfo.getTableItemBkColor(x, y);
									rowBuffer.textColor[y] = serviceInfo.getTableItemTextColor(x, y);
									rowBuffer.string[y] = serviceInfo.getTableItemText(x, y);
								} else if (KeyUtils.isTenCode(s)) {
									info = 10;
									break;
								} else if (s != 32) {
									// A new string: the buffer's old one may be shown by an earlier row.
									rowBuffer.string[y] = new LcString();
									LcString ti = rowBuffer.string[y];
									for (int z = 0; z < ti.mLang.length; z++) {
										ti.mLang[z] = "---";
									}
								} else {
									// unchanged cell: keep the previous contents
									ItemRow item = tableView.items.get(x);
									rowBuffer.color[y] = item.color[y];
									rowBuffer.textColor[y] = item.textColor[y];
									rowBuffer.string[y] = item.string[y];
								}
							}

							// Called even when the row was cut short by a ten status, so the
							// skipped cells hold earlier buffer contents.
							tableView.setItem(x, rowBuffer);
						}
					}
				} else if (info != 32 || running) {
					tableView.setItemCount(0, columnCount);
					emptyView.setText(KeyUtils.getResourceId(info));
				}
				// Also catches the 10 set by a cell above, once every row has been processed.
				if (KeyUtils.isTenCode(info)) {
					finishWithResult(info);
				}
				break;
			}
			}
		} else {
			// Reached only for progress 2 or 4 with a non-zero code.
			finishWithResult(info);
		}
		
	}

	/**
	 * Refreshes a single row straight from serviceInfo without checking read statuses; unlike
	 * onProgress it creates the buffer only when it is null.
	 */
	void updateRow(int row) {
		if (rowBuffer == null) {
			rowBuffer = new ItemRow(columnCount);
		}
		rowBuffer.isHeader = serviceInfo.isTableItemHeader(row);
		int cellCount = rowBuffer.isHeader ? 1 : columnCount;
		for (int y = 0; y < cellCount; y++) {
			rowBuffer.color[y] = serviceInfo.getTableItemBkColor(row, y);
			rowBuffer.textColor[y] = serviceInfo.getTableItemTextColor(row, y);
			rowBuffer.string[y] = serviceInfo.getTableItemText(row, y);
		}
		tableView.setItem(row, rowBuffer);
	}
		
	/**
	 * A null key applies every setting, as onResume does; otherwise only the setting named by the
	 * key is applied. The table's layout is frozen during the batch so refreshLayout runs once at
	 * the end.
	 */
	private void applyPreferences(SharedPreferences opt, String key) {
		tableView.layoutFrozen = true;
		if (key == null || "PREFERENCE_KEY_TABLEDATA_ITEM_TEXT_SIZE_PT".equals(key)) {
			float pts;
			try {
				// Stored sizes that are not floats throw ClassCastException and fall back to 7 pt,
				// the same as when nothing is stored.
				pts = opt.getFloat("PREFERENCE_KEY_TABLEDATA_ITEM_TEXT_SIZE_PT", 7);
			} catch (ClassCastException e) {
				pts = 7;
			}
			float px = UiUtils.ptToPx(this, pts);
			tableView.setTextSizePx(px);
		}
		if (key == null || "PREFERENCE_KEY_TABLEDATA_WINDOW_BK_COLOR".equals(key)) {
			tableView.setBkColor(opt.getInt("PREFERENCE_KEY_TABLEDATA_WINDOW_BK_COLOR", tableView.bkColor));
		}
		if (key == null || "PREFERENCE_KEY_TABLEDATA_ITEM_TEXT_COLOR".equals(key)) {
			tableView.setItemTextColor(opt.getInt("PREFERENCE_KEY_TABLEDATA_ITEM_TEXT_COLOR", tableView.itemTextColor));
		}
		if (key == null || "PREFERENCE_KEY_TABLEDATA_ITEM_VALUE_COLOR".equals(key)) {
			tableView.setItemValueColor(opt.getInt("PREFERENCE_KEY_TABLEDATA_ITEM_VALUE_COLOR", tableView.itemValueColor));
		}
		if (key == null || "PREFERENCE_KEY_TABLEDATA_ITEM_VALUE_BOLD".equals(key)) {
			tableView.setItemValueBoldText(opt.getBoolean("PREFERENCE_KEY_TABLEDATA_ITEM_VALUE_BOLD", tableView.valueBold));
		}
		if (key == null || "PREFERENCE_KEY_TABLEDATA_ITEM_BK_COLOR".equals(key)) {
			tableView.setItemBkColor(opt.getInt("PREFERENCE_KEY_TABLEDATA_ITEM_BK_COLOR", tableView.itemBkColor));
		}
		if (key == null || "PREFERENCE_KEY_TABLEDATA_ITEM_HIGHLIGHT_COLOR".equals(key)) {
			tableView.setItemBkColorHighlight(opt.getInt("PREFERENCE_KEY_TABLEDATA_ITEM_HIGHLIGHT_COLOR", tableView.itemBkColorHighlight));
		}
		if (key == null || "PREFERENCE_KEY_TABLEDATA_DIVIDER_COLOR".equals(key)) {
			tableView.setDividerColor(opt.getInt("PREFERENCE_KEY_TABLEDATA_DIVIDER_COLOR", tableView.dividerColor));
		}
		// Applied on every call whatever the key, so highlighted text and values always take the
		// normal item background colour.
		tableView.setItemTextColorHighlight(tableView.itemBkColor);
		tableView.setItemValueColorHighlight(tableView.itemBkColor);
		tableView.layoutFrozen = false;
		tableView.refreshLayout();
		if (key == null || "PREFERENCE_KEY_TABLEDATA_EMPTY_TEXT_COLOR".equals(key)) {
			emptyView.setTextColor(opt.getInt("PREFERENCE_KEY_TABLEDATA_EMPTY_TEXT_COLOR", Color.DKGRAY));
		}
		if (key == null || "PREFERENCE_KEY_TABLEDATA_BUTTON_TEXT_SIZE_PT".equals(key)) {
			float pts;
			try {
				pts = opt.getFloat("PREFERENCE_KEY_TABLEDATA_BUTTON_TEXT_SIZE_PT", 7);
			} catch (ClassCastException e) {
				pts = 7;
			}
			float px = UiUtils.ptToPx(this, pts);
			for (Button button : itemButtons) {
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
			}
		}
		// headerView exists only when onCreate found a writeable cell.
		if (headerView != null) {
			if (key == null || "PREFERENCE_KEY_TABLEDATA_HINT_TEXT_SIZE_PT".equals(key)) {
				float pts;
				try {
					pts = opt.getFloat("PREFERENCE_KEY_TABLEDATA_HINT_TEXT_SIZE_PT", 7);
				} catch (ClassCastException e) {
					pts = 7;
				}
				float px = UiUtils.ptToPx(this, pts);
				headerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
			}
		}
		// Keeps the empty view's background in step with the table background after any change.
		emptyView.setBackgroundColor(tableView.bkColor);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		applyPreferences(sharedPreferences, key);
	}
	
	void setControlsDisabled(boolean disabled) {
		tableView.setEnabled(!disabled);
		for (int i = 0; i < itemButtons.length; i++) {
			itemButtons[i].setEnabled(!disabled);
		}
		if (saveButton != null) {
			// The save button stays off while saveEnabled is false, even when the controls are
			// enabled.
			saveButton.setEnabled(!disabled && saveEnabled);
		}
	}
	
	/**
	 * Blocks on the worker, so it must run off the UI thread. The wait cursor is shown only while
	 * waiting. A message box appears for any result other than a zero or ten code. The worker is
	 * then resumed whatever the result by clearing suspended and notifying a waiter on pauseLock.
	 */
	int runOperation(int index) {
		int result;
		getScanApp().nativeCb_beginWaitCursor();
		worker.waitUntilReady();
		getScanApp().nativeCb_endWaitCursor();
		
		result = serviceInfo.callWantChangeItem(index);
		if (!KeyUtils.isZeroCode(result) && !KeyUtils.isTenCode(result)) {
			getScanApp().nativeCb_messageBoxForStatus(result);
		}

		// unpause worker
		synchronized (worker.pauseLock) {
			worker.suspended = false;
			worker.pauseLock.notify();
		}
		return result;
	}
	
	/**
	 * Counts are read fresh from serviceInfo; a table with no rows or no columns gives false.
	 */
	private boolean hasWriteableCell() {
		int cols;
		int rows;

		cols = serviceInfo.getTableColCount();
		rows = serviceInfo.getTableRowCount();

		for (int x = 0; x < rows; x++) {
			for (int y = 0; y < cols; y++) {
				if(serviceInfo.isTableItemWriteable(x, y)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		boolean writeable = false;
		
		// Clicks from any view other than the table are ignored.
		if (parent != tableView) {
			return;
		}

		// A row counts as editable if any of its columns is writeable; otherwise the click is
		// ignored and the controls stay enabled.
		for (int i = 0; i < columnCount; i++) {
			if (serviceInfo.isTableItemWriteable(position, i)) {
				writeable = true;
				break;
			}
		}
		
		if (!writeable) {
			return;
		}
		
		setControlsDisabled(true);
		runInBackground(new ProgressRunnable(this, position));
	}

	void commitChanges(boolean finishAfterSave) {
		setControlsDisabled(true);
		runInBackground(new TaskRunnable(this, finishAfterSave));
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		/* usual button */
		if (id >= 100 && id <= 110) {
			id -= 100;
			boolean autoRefresh = serviceInfo.getActionButtonUpdateTableDataAfterSuccessfulAction(id);
			setControlsDisabled(true);
			runInBackground(new WaitAndRunTask(this, id, autoRefresh));
		}
		else if (id == 120) {
			if (saveEnabled) {
				showDialog(131);
			}
		}
	}
	
	private LinearLayout createButtonRow() {
		LinearLayout l = new LinearLayout(this); 
		int n = serviceInfo.getActionButtonCount();
		itemButtons = new Button[n];
		
		for (int i = 0; i < n; i++) {
			Button b = new Button(this); 
			// The caption is taken in the language selected by LcString.currentLanguage.
			b.setText(serviceInfo.getActionButtonCaption(i).mLang[LcString.currentLanguage]);
			b.setId(100 + i);
			b.setOnClickListener(this);
			l.addView(b,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			itemButtons[i] = b;
		}
		
		// Without a commit procedure there is no save button, and saveButton stays null;
		// setControlsDisabled checks for that.
		if (serviceInfo.hasCommitChangesProc()) {
			saveButton = new Button(this);
			saveButton.setId(120);
			saveButton.setText(R.string.str_save_changes);
			saveButton.setEnabled(saveEnabled);
			saveButton.setOnClickListener(this);
			l.addView(saveButton,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		return l;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_activity_help, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.menu_item_export);
		if (item != null) {
			// Export is unavailable while the first read is still running.
			item.setEnabled(!running);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		switch (mi.getItemId()) {
		case R.id.menu_item_export:
			int result;
			TableDataRecordFile trf = new TableDataRecordFile();
			TableDataRecordFile.RecordInfo record = new TableDataRecordFile.RecordInfo();
			record.items = tableView.items;
			// With no items nothing is saved and no toast is shown, but the selection still counts
			// as handled.
			if (record.items != null) {
				record.title = serviceInfo.getName();
				// For example, 12 rows put 12 into the description format string.
				record.description = String.format(getResources().getString(R.string.str_table_rec_description), record.items.size());
				record.columnCount = columnCount;
				// The record is saved and the file closed only when createReport returns a valid
				// id; otherwise the toast shows the message for the failing code.
				if (ReportUtils.isValidId(result = Report.createReport())) {
					trf.record = record;
					result = trf.save(Report.getFsHandle(), record.title, record.description, record.columnCount, record.items.size());
					trf.record = null;
					Report.closeFile();
				}
				Toast.makeText(this, ReportUtils.isValidId(result) ? R.string.str_report_saved : ReportUtils.getResourceId(result), Toast.LENGTH_SHORT).show();
			}
			return true;
		default:
			return super.onOptionsItemSelected(mi);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 130:
		case 131:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Dialog 130 comes from leaving through canFinish and 131 from the save button; both
			// show the same question and differ only in the fromBack flag given to the listeners.
			boolean fromBack = id == 130;
			ConfirmListener c = new ConfirmListener(this, fromBack);
			DialogCancelListener l = new DialogCancelListener(this, fromBack);
			builder.setMessage(R.string.str_confirm_save);
			builder.setCancelable(true);
			builder.setOnCancelListener(l);
			builder.setPositiveButton(R.string.str_yes, c);
			builder.setNegativeButton(R.string.str_no, c);
			return builder.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		backOnHome = true;
		UiUtils.setHomeAsUpEnabled(this, backOnHome);

		// Stays cancelled unless a later path sets another result.
		setResult(Activity.RESULT_CANCELED);
		
		serviceInfo = new ServiceInfo(getIntent().getLongExtra(serviceInfoKey, 0));
		
		// This calls super because this class's restoreState override returns only the nested
		// view state. The full SavedState, including the running worker, is reachable only through
		// super.
		SavedState state = (SavedState) super.restoreState();
		
		// A restored worker is reused together with its flags, so a read in progress carries on
		// after recreation; otherwise a new worker is created and running is true.
		if (state != null) {
			worker = state.worker;
			running = state.running;
			saveEnabled = state.saveEnabled;
			dirty = state.dirty;
		} else {
			dirty = false;
			running = true;
			worker = new ServiceTaskItem(serviceInfo);
		}

		// Read after the worker is chosen, and used to size the shared row buffer.
		rowCount = serviceInfo.getTableRowCount();
		columnCount = serviceInfo.getTableColCount();
		rowBuffer = new ItemRow(columnCount);
		
		emptyView = new TextView(this);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setBackgroundColor(Color.TRANSPARENT);
		
		tableView = new TableView(this);
		tableView.setOnItemClickListener(this);
		// The table swaps to the empty view when it has no items, so the empty view shows status
		// messages.
		tableView.setEmptyView(emptyView);

		LinearLayout l = new LinearLayout(this);
		l.setOrientation(LinearLayout.VERTICAL);

		if (hasWriteableCell()) {
			headerView = new TextView(this);
			headerView.setTextSize(UiUtils.ptToPx(this, 7));
			headerView.setBackgroundColor(Color.TRANSPARENT);
			headerView.setText(R.string.str_reference_area);
			l.addView(headerView, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		
		// The table and the empty view share the remaining height equally by weight.
		l.addView(tableView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, 
				1));
		l.addView(emptyView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT,
				1));
		
		l.addView(createButtonRow(),
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		setTitle(serviceInfo.getName());
		setContentView(l);
		
		// Attached under the worker lock, the same lock used when detaching in onProgress and
		// onDestroy.
		synchronized(worker) {
			worker.callback = this;
		}
		// The worker is started and then paused at once.
		worker.setIntervalMillis(serviceInfo.getTableUpdateInterval());
		worker.start();
		worker.setPaused(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences opt = PreferenceManager.getDefaultSharedPreferences(this);
		applyPreferences(opt, null);
		opt.registerOnSharedPreferenceChangeListener(this);
		// The screen is kept on only for a non-negative update interval.
		if (serviceInfo.getTableUpdateInterval() >= 0) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		// Restores the indicator that onPause ended while the first read was still running.
		if (running) {
			beginProgress();
		}
	}

	@Override
	public void onPause() {
		if (running) {
			endProgress();
		}
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// The status message is saved so a recreated screen shows it again.
		CharSequence text = emptyView.getText();
		if (text != null) {
			state.putCharSequence("EMPTY_VIEW_SAVE_KEY", text);
		}
		state.putParcelable(tableDataKey, tableView.onSaveInstanceState());
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		CharSequence text = state.getCharSequence("EMPTY_VIEW_SAVE_KEY");
		if (text != null) {
			emptyView.setText(text);
		}
		tableView.onRestoreInstanceState(state.getParcelable(tableDataKey));
	}

	/**
	 * Carries the live worker and flags across recreation through saveState, which a Bundle cannot
	 * hold.
	 */
	static final class SavedState {
		ServiceTaskItem worker;
		boolean running;
		Object viewState;
		boolean saveEnabled;
		boolean dirty;
	}
	
	@Override
	public final Object saveState() {
		SavedState state = new SavedState();
		state.worker = worker;
		state.running = running;
		// The base class view state is nested here, and restoreState returns only that part to
		// callers.
		state.viewState = super.saveState();
		state.saveEnabled = saveEnabled;
		state.dirty = dirty;
		return state;
	}

	@Override
	public final Object restoreState() {
		SavedState state = (SavedState)super.restoreState();
		if (state == null) {
			return null;
		}
		return state.viewState;
	}

	@Override
	public final boolean canFinish() {
		// With unsaved changes, leaving is refused and the confirm dialog 130 is shown instead.
		// Otherwise the worker is cancelled and unpaused, and its pending count is cleared under
		// its lock before finishing is allowed.
		if (saveEnabled) {
			showDialog(130);
			return false;
		}
		
		worker.cancel();
		worker.setPaused(false);
		synchronized (worker) {
			worker.pending = 0;
		}
		return true;
	}

	@Override
	public void onDestroy() {
		// Detached first so a report arriving during teardown finds no callback.
		synchronized (worker) {
			worker.callback = null;
		}
		// A screen that ends other than through canFinish (commit on leaving, discard, a failed
		// read) stops its worker here; a stopped worker is no longer alive.
		if (isFinishing() && worker.isAlive())
			worker.cancel();
		super.onDestroy();
	}
}
