/*
 * Holds one report file path and at most one native file-system handle as shared static state, and
 * offers operations to list, create, read, update and delete records inside that report. init must
 * run first: it reads the report directory from the default shared preferences, registers a
 * preference listener and starts a storage watcher. Operations mount the current path into
 * fsHandle, work through native find and RecordFile calls, then unmount. listRecords and
 * deleteSelectedRecords unmount only when they did the mounting, while createRecord, readRecord
 * and updateRecord always unmount at the end. Path changes reach path listeners as a base name,
 * and the record selection is cleared when the path changes or after a bulk delete.
 */
package com.melnovo.report;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import app.ui.BaseReportActivity;
import app.ui.DtcListActivity;
import app.ui.LiveGraphActivity;
import app.ui.ReportEditorActivity;
import app.ui.ReportListActivity;
import app.ui.ReportPreferenceListener;
import app.ui.ReportRefreshCallback;
import app.ui.ReportUtils;
import app.ui.StorageWatcher;
import app.ui.TableDataActivity;
import app.ui.UiUtils;

import com.melnovo.MenuActivity;
import com.melnovo.MelnovoApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Report {
	
	/**
	 * Filled by listRecords and getRecordInfo, but only listRecords sets title and description,
	 * and only when the record opens. createTime is the raw native value, which formatFileTime can
	 * turn into text.
	 */
	public static final class FileInfo {
		
		public int recordIndex;
		public String title;
		public String description;
		public long createTime;
		public int size;
	}

	public interface UpdateListener {
		public void onUpdate();
	}
	
	public interface PathListener {
		public void onPathChanged(String path);
	}

	
	//--- Private -----------------------------------------------------------

	private static MelnovoApplication application;
	/**
	 * Record numbers picked in the UI; setSelected keeps them free of duplicates.
	 */
	private static ArrayList<Integer> selectedRecords = new ArrayList<Integer>();
	private static ArrayList<UpdateListener> updateListeners = new ArrayList<UpdateListener>();
	private static ArrayList<PathListener> pathListeners = new ArrayList<PathListener>();

	/**
	 * Starting value only; init replaces it with the stored preference.
	 */
	private static String reportDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Null means no report is chosen: listRecords and deleteReport then return 0, and
	 * deleteSelectedRecords returns -9.
	 */
	private static String currentPath;
	/**
	 * Name part used by createReport when it builds a new file name.
	 */
	private static String reportName = "report";

	/**
	 * Zero means nothing is mounted; every unmount path resets it so mountRecord's check stays
	 * correct.
	 */
	private static long fsHandle;
	private static ReportPreferenceListener prefsListener;
	private static StorageWatcher storageWatcher;

	/**
	 * Listeners get only the base name, or null when the report was cleared.
	 */
	private static void notifyPathListeners() {

		for(PathListener l : pathListeners)
			l.onPathChanged(currentPath == null ? null : UiUtils.baseName(currentPath));
	}

	public static void notifyUpdateListeners() {
		for(UpdateListener l : updateListeners)
			l.onUpdate();
	}

	/**
	 * Duplicates are found by reference, so registering twice still yields one onUpdate call per
	 * notification.
	 */
	public static void addUpdateListener(ReportListActivity listener) {		
		
		for(UpdateListener l : updateListeners)
			if(l == listener) return;
		updateListeners.add(listener);
	}

	public static void removeUpdateListener(ReportListActivity listener) {

		updateListeners.remove(listener);		
	}

	/**
	 * Same reference check as addUpdateListener, for path listeners.
	 */
	public static void addPathListener(MenuActivity listener) {		
		
		for(PathListener l : pathListeners)
			if(l == listener) return;
		pathListeners.add(listener);
	}

	public static void removePathListener(MenuActivity listener) {

		pathListeners.remove(listener);		
	}

	//--- Preferences -----------------------------------------------------------
	
	public static void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the directory key is handled, and a null value keeps the previous directory.
		if("PREFERENCE_KEY_REPORT_DIRECTORY".equals(key)) {
			String value = sharedPreferences.getString("PREFERENCE_KEY_REPORT_DIRECTORY", null);
			if(value != null) reportDirectory = value;
		}
	}

	//--- Events -----------------------------------------------------------

	public static int getStatus() {

		// Reads the watcher created in init, so init must have run.
		return storageWatcher.status;
	}

	//--- FsObject -----------------------------------------------------------

	private native static long CreateFsObject();
	private native static void DestroyFsObject(long handle);
	/**
	 * These accessors read a native info object made by createFileInfo and freed by
	 * destroyFileInfo.
	 */
	private native static long getFileInfo_create_time(long handle);
	private native static int getFileInfo_name(long handle);
	private native static int getFileInfo_size(long handle);
	private native static void destroyFileInfo(long handle);

	/**
	 * Results are checked with ReportUtils.isValidId; callers pass flags 0, 1 or 2.
	 */
	private native static int Mount(long handle, String path, int flags);
	private native static int Unmount(long handle);
	private native static int deleteRecord(long handle, int record);
	private native static long createFileInfo();
	private native static long findOpen(long handle);
	private native static int findNext(long handle, long findHandle, long find);
	private native static void findClose(long handle, long findHandle);
	private native static int GetFileInfo(long handle, int record, long fileInfo);
	
	//--- RecordFile -----------------------------------------------------------

	private native static long RecordFile_createObject(long handle);
	/**
	 * Objects from RecordFile_createObject need a mounted handle and must be freed here; each
	 * successful open or create is paired with RecordFile_close.
	 */
	private native static void RecordFile_destroyObject(long record);
	private native static int RecordFile_create(long record, int flags);
	private native static int RecordFile_open(long record, int flags);
	private native static void RecordFile_close(long record);
	private native static String RecordFile_getTitle(long record, boolean ext);
	private native static String RecordFile_getDescription(long record);
	private native static void RecordFile_setTitle(long record, String value);
	private native static void RecordFile_setDescription(long record, String value);
	private native static int RecordFile_writeString(long record, String text);
	private native static String RecordFile_readString(long record);
	
	//--- Public API -----------------------------------------------------------
	
	public static void init(MelnovoApplication app) {
		
		application = app;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
		// The first run stores a default of "melnovo" under external storage, so later starts
		// and the preference listener read the same value.
		reportDirectory = prefs.getString("PREFERENCE_KEY_REPORT_DIRECTORY", null);
		// Null only when the key was never stored.
		if(reportDirectory == null) {
			
			File dir = Environment.getExternalStorageDirectory();
			// Fallback path when no external storage directory is reported.
			if(dir == null) Report.reportDirectory = "/mnt/sdcard";
			else Report.reportDirectory = dir.getAbsolutePath();
        	Report.reportDirectory = UiUtils.joinPath(reportDirectory, "melnovo");
        	
    		SharedPreferences.Editor edit = prefs.edit();
    		edit.putString("PREFERENCE_KEY_REPORT_DIRECTORY", reportDirectory);
    		edit.commit();
		}
		
		prefsListener = new ReportPreferenceListener();
		// Kept in a static field so release can unregister the same instance.
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);
		
		storageWatcher = new StorageWatcher(application);
		storageWatcher.listener = new ReportRefreshCallback();
		// currentPath may still be null at this point.
		storageWatcher.setPath(currentPath);
		storageWatcher.start();
	}

	public static void release(MelnovoApplication app) {
		
		// Any open mount is closed before the watcher and listener are torn down.
		if(fsHandle != 0) {
			
			Unmount(fsHandle);
			DestroyFsObject(fsHandle);
			fsHandle = 0;
		}

		// Valid only after init; otherwise storageWatcher is null.
		storageWatcher.stop();
		storageWatcher = null;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
		prefsListener = null;
		
		application = null;
	}

	/**
	 * Returns 0 when the directory exists or was created, and -1 when none is set or it cannot be
	 * made. mkdirs returns false for an existing directory, which is why isDirectory is also
	 * checked.
	 */
	private static int ensureDirectory() {
		
		if(reportDirectory == null) return -1;
		
		File dir = new File(reportDirectory);
		if(dir.mkdirs() == false && dir.isDirectory() == false) return -1;
		return 0;
	}
	
	/**
	 * Throws IllegalStateException while a handle is held. On failure it destroys the new object
	 * and resets fsHandle, so nothing stays held. On success the caller must later Unmount and
	 * DestroyFsObject.
	 */
	private static int mountRecord(String path, int flags) {
		
		if(fsHandle != 0) throw new IllegalStateException();
		
		fsHandle = CreateFsObject();
		
		int res = Mount(fsHandle, path, flags);
		if(ReportUtils.isValidId(res) == true) {
			
			return res;
		}
		
		DestroyFsObject(fsHandle);
		fsHandle = 0;
		
		return res;
	}
	
	public static int mountCurrent() {
		
		// Leaves the report mounted; closeFile releases it.
		return mountRecord(currentPath, 0);
	}
	
	public static int createReport() {
		
		int res;
		// Returns 0 while any handle is held, without comparing it to currentPath.
		if(fsHandle != 0) return 0; //already mounted

		// An existing report path is opened with flag 1 after making sure its directory exists.
		if(currentPath != null) {
			
			res = ensureDirectory();
			if(ReportUtils.isValidId(res) == true)
				res = mountRecord(currentPath, 1);
		}
		else {
			
			//no report yet - build a new file name from the current date and time
			
			GregorianCalendar calendar = new GregorianCalendar();

			int year = calendar.get(Calendar.YEAR) % 2000;
			// Month is zero-based in Calendar, hence +1; every field is zero-padded to two digits,
			// giving year, month, day, "_", hour, minute, "_".
			String datePart = String.format(Locale.getDefault(), "%02d%02d%02d_%02d%02d_",
					year, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), 
					calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

			int counter = 0;
			File f;
			// Tries "<datePart><reportName>.sm2" first, then "_(1)", "_(2)" and so on, stopping at
			// the first name with no existing file.
			do {
				
				String fileName;
				if(counter > 0) fileName = reportDirectory + "/" + datePart + reportName + "_(" + counter + ").sm2";
				else fileName = reportDirectory + "/" + datePart + reportName + ".sm2";
				
				f = new File(fileName);
				
				counter++;
			} while(f.isFile() == true);
			
			String name = f.getAbsolutePath();
			
			res = ensureDirectory();
			// Flag 2 is used only for this freshly named file.
			if(ReportUtils.isValidId(res) == true) res = mountRecord(name, 2);
			// currentPath changes only after a successful mount, so a failed create leaves no
			// report selected and notifies no one.
			if(ReportUtils.isValidId(res) == true) {
				
				currentPath = name;
				storageWatcher.setPath(currentPath);
				notifyPathListeners();
			}
		}
		
		if(ReportUtils.isValidId(res) == true) {
			
			// Runs for both the existing-path and the new-file branch.
			UiUtils.notifyMediaMounted(application);
		}

		return res;
	}
	
	public static void closeFile() {
		
		if(fsHandle != 0) {
			
			Unmount(fsHandle);
			DestroyFsObject(fsHandle);
			fsHandle = 0;
		}
	}
	
	//--- Selection -----------------------------------------------------------

	private static int indexOfSelected(int record) {
		
		// Linear search over boxed record numbers; -1 means not selected.
		for(int i = 0; i < selectedRecords.size(); i++)
			if(record == selectedRecords.get(i)) return i;
		
		return -1;
	}
	
	public static long getFsHandle() {
		
		return fsHandle;
	}
	
	/**
	 * files is cleared first, so with no report the caller gets an empty list and 0.
	 */
	public static int listRecords(ArrayList<FileInfo> files) {
		
		files.clear();
		if(currentPath == null) return 0; //empty success
		
		// Remembered so that only a mount made here is released at the end.
		boolean wasOpen = (fsHandle != 0);
		int res = wasOpen == true ? 0 : mountRecord(currentPath, 0);
		
		if(ReportUtils.isValidId(res) == false) return res;

		long fileInfo = createFileInfo();
		long recordFile = RecordFile_createObject(fsHandle);
		long findHandle = findOpen(fsHandle);
		
		// If any native object fails to be created, -5 skips both passes, but the cleanup below
		// still runs.
		if(fileInfo == 0 || recordFile == 0 || findHandle == 0) res = -5;
		if(ReportUtils.isValidId(res) == true) {
			
			// Each successful findNext fills fileInfo, which is copied into a new FileInfo.
			do {
				res = findNext(fsHandle, findHandle, fileInfo);
				if(ReportUtils.isValidId(res) == true) {
					
					FileInfo file = new FileInfo();
					file.recordIndex = getFileInfo_name(fileInfo);
					file.createTime = getFileInfo_create_time(fileInfo);
					file.size = getFileInfo_size(fileInfo);
					
					files.add(file);
				}
			} while(ReportUtils.isValidId(res) == true);
			
			// -2 marks the end of the records and becomes success; any other failure is returned.
			if(res == -2) res = 0; //no more records
		}
		
		if(ReportUtils.isValidId(res) == true) {
			
			// Second pass: each record is opened for its title and description. A record that
			// fails to open stays in the list with null text.
			for(FileInfo file : files) {
				
				if(ReportUtils.isValidId(RecordFile_open(recordFile, file.recordIndex)) == true) {
					
					file.title = RecordFile_getTitle(recordFile, false);
					file.description = RecordFile_getDescription(recordFile);
					
					RecordFile_close(recordFile);
				}
			}
		}
		
		// Native objects are freed before any unmount, while fsHandle is still valid.
		findClose(fsHandle, findHandle);
		destroyFileInfo(fileInfo);
		RecordFile_destroyObject(recordFile);
		
		if(wasOpen == false && fsHandle != 0) {
			
			Unmount(fsHandle);
			DestroyFsObject(fsHandle);
			fsHandle = 0;
		}		

		return res;
	}
	
	public static String getReportDirectory() {
		
		return reportDirectory;
	}
	
	public static void setReportPath(String path) {
		
		// The path may change only while nothing is mounted.
		if(fsHandle != 0) throw new IllegalStateException();
		// An unchanged path, either both null or equal strings, returns without clearing the
		// selection or notifying anyone.
		if(path == null && currentPath == null) return;
		if(path != null && currentPath != null && path.compareTo(currentPath) == 0) return;
	
		selectedRecords.clear();
		
		currentPath = path;
		
		storageWatcher.setPath(currentPath);

		notifyPathListeners();
	}
	
	public static boolean hasReport() {
		
		return currentPath != null;
	}
	
	public static void setReportName(String reportName) {
		
		//replace characters not allowed in file names
		if(reportName != null) Report.reportName = reportName.replaceAll("[\\*/\\\\!\\|:?<>]", "_").replace("\"", "_");
		else Report.reportName = "report";
	}
	
	public static void openRecord(ReportListActivity activity, int record) {
		
		Intent recordView;
		
		//the low byte of the record number is the record type
		switch(record & 0xFF) {
		
			case 255:
				
				recordView = new Intent(activity, ReportEditorActivity.class);
				recordView.putExtra("EXTRA_CREATE_NEW", false);
				recordView.putExtra("EXTRA_RECORD_FILENAME", record);
				activity.startActivity(recordView);
				break;
				
			case 0:
				
				recordView = new Intent(activity, LiveGraphActivity.class);
				recordView.putExtra("EXTRA_RECORD_FILENAME", record);
				activity.startActivity(recordView);
				break;
				
			case 1:
				
				recordView = new Intent(activity, DtcListActivity.class);
				recordView.putExtra("EXTRA_RECORD_FILENAME", record);
				activity.startActivity(recordView);
				break;
				
			case 2:
				
				recordView = new Intent(activity, TableDataActivity.class);
				// Uses the key constant from TableDataActivity rather than the literal used by the
				// other cases.
				recordView.putExtra(TableDataActivity.recordFilenameExtra, record);
				activity.startActivity(recordView);
				break;
		}
	}
	
	public static String getReportPath() {
		
		if(currentPath == null) return null;
		return UiUtils.baseName(currentPath);
	}
	
	public static int deleteReport() {
		
		if(currentPath == null) return 0; //empty success
		
		// Built before setReportPath(null) clears currentPath.
		File report = new File(currentPath); //do before currentPath reset
		
		// Must unmount first, because setReportPath throws while a handle is held.
		if(fsHandle != 0) {
			
			Unmount(fsHandle);
			DestroyFsObject(fsHandle);
			fsHandle = 0;
		}

		setReportPath(null);
		
		boolean deleted = report.delete();
		
		UiUtils.notifyMediaMounted(application);
		
		// The report is deselected whether or not the file could be removed.
		return deleted ? 0 : -1;
	}
	
	public static boolean isSelected(int record) {
		
		return indexOfSelected(record) != -1;
	}
	
	/**
	 * Adds only when absent and removes only when present, so repeated calls change nothing.
	 */
	public static void setSelected(int record, boolean select) {
		
		int index = indexOfSelected(record);
		
		if(select == true && index == -1)
			selectedRecords.add(record);
		else if(select == false && index != -1)
			selectedRecords.remove(index);
	}

	public static int getSelectedCount() {
		
		return selectedRecords.size();
	}

	public static int deleteSelectedRecords() {
		
		if(currentPath == null) return -9; //empty report
		
		int res;
		boolean wasMounted = fsHandle != 0;
		
		// Reuses a mount held by the caller, or mounts the current path itself.
		res = wasMounted == true ? 0 : mountRecord(currentPath, 0);
		if(ReportUtils.isValidId(res) == true) {
			
			// res keeps the result of the last deleteRecord call only. With an empty selection it
			// stays as the mount result.
			for(Integer record : selectedRecords)
				res = deleteRecord(fsHandle, record);
			
			// Cleared once the mount succeeded, whatever the individual delete results.
			selectedRecords.clear();
		}

		if(wasMounted == false) {
			
			if(fsHandle != 0) {
				
				Unmount(fsHandle);
				DestroyFsObject(fsHandle);
				fsHandle = 0;
			}
		}

		return res;
	}
	
	/**
	 * Needs an existing mount, for example from mountCurrent. result is filled only on success,
	 * and its title and description are left untouched.
	 */
	public static int getRecordInfo(int record, FileInfo result) {

		if(fsHandle == 0) return -9; //not mounted
		
		long fileInfo = createFileInfo();
		if(fileInfo == 0) return -5;
		
		int res = GetFileInfo(fsHandle, record, fileInfo);
		if(ReportUtils.isValidId(res) == true) {
			
			result.recordIndex = getFileInfo_name(fileInfo);
			result.size = getFileInfo_size(fileInfo);
			result.createTime = getFileInfo_create_time(fileInfo);
		}
		
		destroyFileInfo(fileInfo);
		
		return res;
	}
	
	/**
	 * Example: 116444736000000000 + 10000 gives 10000 after the subtraction, then 1 ms after the
	 * Unix epoch. Integer division drops any part below 1 ms. The output uses the device's date
	 * and time formats.
	 */
	public static String formatFileTime(BaseReportActivity activity, long fileTime) {
		
		//file time in 100 ns units since 1601 to milliseconds since 1970
		final long UNIX_EPOCH_TIME = 116444736000000000L; 
		fileTime -= UNIX_EPOCH_TIME;
		fileTime /= 10000;

		Date date = new Date(fileTime);
		
		java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity);
		java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
		
		return dateFormat.format(date) + " " + timeFormat.format(date);
	}
	
	/**
	 * createReport mounts the report, creating a dated file if none exists. A type-255 record then
	 * gets the title, a shortened description via ellipsize, and the full description as its body.
	 * The mount is always released at the end, even when createReport found one already held.
	 */
	public static int createRecord(String title, String description) {
		
		int res;
		if(ReportUtils.isValidId(res = createReport()) == false) return res;

		long record = RecordFile_createObject(fsHandle);
		// On failure the mount is released and -5 is returned.
		if(record == 0) {
			
			if(fsHandle != 0) {
				
				Unmount(fsHandle);
				DestroyFsObject(fsHandle);
				fsHandle = 0;
			}
			return -5;
		}		
		
		res = RecordFile_create(record, 255);
		if(ReportUtils.isValidId(res) == true) {
			
			RecordFile_setTitle(record, title);
			RecordFile_setDescription(record, UiUtils.ellipsize(description));
			
			// The write result becomes the returned value.
			res = RecordFile_writeString(record, description);
			
			RecordFile_close(record);
		}
		
		RecordFile_destroyObject(record);

		if(fsHandle != 0) {
			
			Unmount(fsHandle);
			DestroyFsObject(fsHandle);
			fsHandle = 0;
		}

		return res;
	}
	
	/**
	 * Needs nothing mounted, since mountRecord throws otherwise. Returns null on a mount, object
	 * or open failure.
	 */
	public static String readRecord(int record) {
		
		String text = null;
		
		int res = mountRecord(currentPath, 0);
		if(ReportUtils.isValidId(res) == false) return null;
		
		long recordFile = RecordFile_createObject(fsHandle);
		if(recordFile == 0) {
			
			if(fsHandle != 0) {
				
				Unmount(fsHandle);
				DestroyFsObject(fsHandle);
				fsHandle = 0;
			}
			return null;
		}		
		
		res = RecordFile_open(recordFile, record);
		if(ReportUtils.isValidId(res) == true) {
			
			text = RecordFile_readString(recordFile);
			
			RecordFile_close(recordFile);
		}
		
		RecordFile_destroyObject(recordFile);

		if(fsHandle != 0) {
			
			Unmount(fsHandle);
			DestroyFsObject(fsHandle);
			fsHandle = 0;
		}

		return text;
	}
	
	/**
	 * Follows readRecord's mount-open-release order but rewrites the record. The title is left as
	 * is, and the result is -5 when no record object can be made.
	 */
	public static int updateRecord(int record, String description) {
	
		int res = mountRecord(currentPath, 0);
		if(ReportUtils.isValidId(res) == false) return res;
		
		long recordFile = RecordFile_createObject(fsHandle);
		if(recordFile == 0) {
			
			if(fsHandle != 0) {
				
				Unmount(fsHandle);
				DestroyFsObject(fsHandle);
				fsHandle = 0;
			}
			
			return -5;
		}		
		
		res = RecordFile_open(recordFile, record);
		if(ReportUtils.isValidId(res) == true) {
			
			// Like createRecord, the header gets the ellipsized text and the body the full
			// description.
			RecordFile_setDescription(recordFile, UiUtils.ellipsize(description));
			
			res = RecordFile_writeString(recordFile, description);
			
			RecordFile_close(recordFile);
		}
		
		RecordFile_destroyObject(recordFile);

		if(fsHandle != 0) {
			
			Unmount(fsHandle);
			DestroyFsObject(fsHandle);
			fsHandle = 0;
		}

		return res;
	}
}
