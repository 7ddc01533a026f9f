/*
 * Shows a service's fault codes while a background worker reads them on the service's read
 * interval. The worker reports through onProgress: state 1 delivers a read result, state 2 a
 * finished clear and state 0 the worker's end. A clear goes back to the worker through its pending
 * counter, and a clear or table change is followed by setPaused(true), the same call onCreate
 * makes after start(). The list's format entries are built once in onCreate, and preference
 * changes restyle the list only between onResume and onPause, while the listener is registered.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melnovo.R;
import com.melnovo.ServiceInfo;
import com.melnovo.dtc.DtcRecordFile;
import com.melnovo.report.Report;

/**
 * The fault codes of a service, started by ServiceInfoController with the service handle: a chooser
 * of the service's tables, the codes with one bullet per format entry, read every read interval by
 * the worker, Clear (after the standard warning unless the service shows its own), info for a
 * tapped code, and export into the report. Its look follows the fault-code preferences, as the
 * saved records' DtcListActivity does.
 */
public class ProgressCallback extends BaseActivity implements
		TimedWorker.ProgressListener,
		AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener,
		SharedPreferences.OnSharedPreferenceChangeListener,
		View.OnClickListener {
	ServiceInfo serviceInfo;
	ServiceInfoWrapper worker;
	DtcListView dtcListView;
	Button button;
	private TextView emptyView;
	/**
	 * True from onCreate until the first state-1 report; while it is true, onResume shows
	 * progress, and that first report ends it.
	 */
	private boolean running;

	@Override
	public final void onProgress(int progress, int info) {
		// States: 0 the worker ended, 1 codes read, 2 codes cleared.
		if (progress == 0) {
			// State 0: the callback is dropped so no further reports reach this activity, and the
			// screen closes.
			worker.callback = null;
			finish();
			return;
		}
		if (progress == 1) {
			if (running) {
				endProgress();
				running = false;
			}
			// A zero code refills the list row by row from the service; one ParcelableItem is
			// reused and overwritten on each pass of the loop.
			if (KeyUtils.isZeroCode(info)) {
				int n = serviceInfo.getDtcItemCount();
				dtcListView.setDtcItemCount(n);
				ParcelableItem item = new ParcelableItem();
				for (int i = 0; i < n; i++) {
					item.title = serviceInfo.getDtcItemCodeString(i);
					item.text = serviceInfo.getDtcItemDescription(i);
					item.flags = serviceInfo.getDtcItemFlags(i);
					dtcListView.setDtcItem(i, item);
				}
				emptyView.setText(R.string.msg_dtc_read);
			} else if (KeyUtils.isTenCode(info)) {
				finishWithResult(info);
			} else if (info != 32) {
				dtcListView.setDtcItemCount(0);
				emptyView.setText(KeyUtils.getResourceId(info));
			}
		} else if (progress == 2) {
			button.setEnabled(true);
			if (!KeyUtils.isZeroCode(info))
				Toast.makeText(this, KeyUtils.getResourceId(info), Toast.LENGTH_SHORT).show();
			// Read again at once, also when the service reads only once.
			worker.setPaused(true);
		}
	}

	/**
	 * The button stays disabled until the worker reports state 2. pending is raised under the
	 * worker's own monitor, so the increment is serialized with other code that synchronizes on
	 * the worker.
	 */
	final void clearCodes() {
		button.setEnabled(false);
		synchronized (worker) {
			worker.pending++;
		}
	}

	@Override
	public void onClick(View v) {
		// Dialog 140 is the warning built in onCreateDialog, and its Yes button calls clearCodes.
		if (serviceInfo.doNotShowStandardDtcClearWarning())
			clearCodes();
		else
			showDialog(140);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps are ignored when the service has no code info; otherwise the button is disabled and
		// LoadRunnable runs in the background with the tapped position.
		if (serviceInfo.hasDtcInfo()) {
			button.setEnabled(false);
			runInBackground(new LoadRunnable(this, position));
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The spinner also reports the selection set in onCreate; because that position equals the
		// selected table, it causes no table switch and no extra read.
		if (position != serviceInfo.getDtcTableSelected()) {
			serviceInfo.selectDtcTable(position);
			worker.setPaused(true);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != 140)
			return super.onCreateDialog(id);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.str_dtc_clear_warning);
		builder.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				clearCodes();
			}
		});
		builder.setNegativeButton(R.string.str_no, null);
		return builder.create();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_activity_help, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		if (mi.getItemId() != R.id.menu_item_export)
			return super.onOptionsItemSelected(mi);
		// Export copies the list's items and format entries into a record. Only when creating the
		// report succeeds is the record saved with the service name and an item-count description,
		// and the file then closed. The toast shows success, or the message for whichever code
		// failed, creation or save.
		DtcRecordFile rf = new DtcRecordFile();
		rf.data = new DtcRecordFile.DtcRecordData();
		rf.data.items = dtcListView.dtcItems;
		rf.data.formatEntries = dtcListView.dtcFormats;
		int n = rf.data.items.size();
		int result = Report.createReport();
		if (ReportUtils.isValidId(result)) {
			result = rf.save(Report.getFsHandle(), serviceInfo.getName(),
					getString(R.string.str_dtc_rec_description, n), rf.data.formatEntries.length, n);
			Report.closeFile();
		}
		Toast.makeText(this, ReportUtils.isValidId(result) ? R.string.str_report_saved : ReportUtils.getResourceId(result), Toast.LENGTH_SHORT).show();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		backOnHome = true;
		UiUtils.setHomeAsUpEnabled(this, true);
		// Cancelled is the default result, so leaving by Back or Up reports RESULT_CANCELED unless
		// a result is set later.
		setResult(RESULT_CANCELED);
		// The service is rebuilt from the native handle passed in the intent extra; 0 is used when
		// the extra is missing.
		serviceInfo = new ServiceInfo(getIntent().getLongExtra("EXTRA_SERVICE_INFO_POINTER", 0));

		// The engine gives colours as 0x00BBGGRR, as DtcRecordFile stores them.
		LabeledValue[] formats = new LabeledValue[serviceInfo.getDtcFormatEntryCount()];
		for (int i = 0; i < formats.length; i++) {
			formats[i] = new LabeledValue();
			formats[i].label = serviceInfo.getDtcFormatEntryName(i);
			formats[i].color = UiUtils.swapRedBlueOpaque(serviceInfo.getDtcFormatEntryColor(i));
			formats[i].mask = serviceInfo.getDtcFormatEntryMask(i);
		}

		LinearLayout l = new LinearLayout(this);
		l.setOrientation(LinearLayout.VERTICAL);
		// The table chooser is added only when the service has at least one table.
		if (serviceInfo.getDtcTableCount() > 0) {
			Spinner tables = new Spinner(this);
			tables.setAdapter(new ServiceSpinnerAdapter(this, serviceInfo));
			tables.setSelection(serviceInfo.getDtcTableSelected());
			tables.setOnItemSelectedListener(this);
			l.addView(tables, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		dtcListView = new DtcListView(this);
		dtcListView.setDtcFormatEntries(formats);
		dtcListView.setOnItemClickListener(this);
		emptyView = new TextView(this);
		dtcListView.setEmptyView(emptyView);
		// The list and the empty view get equal weight; as the list's empty view, the text view is
		// shown only while the list has no items.
		l.addView(dtcListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		l.addView(emptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		button = new Button(this);
		button.setText(R.string.str_clear_codes);
		button.setOnClickListener(this);
		l.addView(button, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setTitle(serviceInfo.getName());
		setContentView(l);

		// The callback is set before start so the worker's first report reaches this activity;
		// running makes the following onResume show progress.
		running = true;
		worker = new ServiceInfoWrapper(serviceInfo);
		worker.callback = this;
		worker.setIntervalMillis(serviceInfo.getDtcReadInterval());
		worker.start();
		worker.setPaused(true);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		DtcListActivity.applyPreferences(dtcListView, emptyView, prefs, key);
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		DtcListActivity.applyPreferences(dtcListView, emptyView, prefs, null);
		prefs.registerOnSharedPreferenceChangeListener(this);
		// Progress is shown only until the first read result arrives, including after the activity
		// is paused and resumed before then.
		if (running)
			beginProgress();
	}

	@Override
	public void onPause() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// The callback is cleared before cancel so a report arriving during shutdown is not
		// delivered to a destroyed activity.
		worker.callback = null;
		worker.cancel();
		super.onDestroy();
	}
}
