/*
 * Runs a native test procedure on a background thread and mirrors what it reports into state for
 * an Android test screen. The constructor starts RunnerThread, which creates the native test, runs
 * its create procedure and then waits on runLock until startRun sets runLock.result. Native code
 * calls the nativeCb_ methods, and many of them post a Message that UiHandler applies on the
 * thread that built this object before it calls the listener. Input parameters, livedata items and
 * tabular rows are each read under their own list's monitor. runState codes 2, 4, 5 and 7 mark
 * idle, requested, running and ended.
 */
package com.melnovo.sm3.k5test;

import android.os.Handler;
import android.os.Message;

import com.melnovo.LcString;
import com.melnovo.ServiceInfo;

import java.util.ArrayList;

import app.ui.DataSeries;
import app.ui.K5TestActivity;
import app.ui.PropertyTable;
import app.ui.ResultHolder;
import app.ui.ValueRowModel;

public class K5TestInterfaceAndroidImpl 
{
	/**
	 * Set by RunnerThread once nativeCreate returns, and passed to every later native procedure
	 * call.
	 */
	private long nativeHandle;
	
	public boolean cyclicChecked;
	
	/**
	 * Holds the autoStart flag from nativeCb_setCommonSettings and is read through isCommonFlag.
	 */
	private boolean commonFlag;
	

	public K5TestInterfaceAndroidImpl(ServiceInfo info, K5TestActivity listener)
	{	
		this.listener = listener;
		
		// The no-argument Handler binds to this thread's Looper, so the object must be built on a
		// thread that has one, and every message below is handled there.
		uiHandler = new UiHandler();
		
		runnerThread = new RunnerThread(info);
		
		runnerThread.start();
		
		// These strings come from the service handle, not the native test, so they can be read
		// while RunnerThread is still creating it.
		description = nativeGetDescriptionString(info.getServiceInfoHandle());
		
		conditions = nativeGetConditionsString(info.getServiceInfoHandle());
		
		sequence = nativeGetSequenceString(info.getServiceInfoHandle());
	}
	
	private native long nativeCreate(long serviceHandle);

	private native String nativeGetDescriptionString(long serviceHandle);
	
	private native String nativeGetConditionsString(long serviceHandle);
	
	private native String nativeGetSequenceString(long serviceHandle);	
	
	private native int nativeCallUserCreateProc(long testHandle);
	
	private native void nativeSetDATAPOINT(long nativeDatapointHandle, long timestamp, double value);
	
	/**
	 * This is the default until nativeCb_setLivedataMode replaces both the count and the labels
	 * array sized from it.
	 */
	private int columnCount = 3;
	
	private String [] labels = new String[columnCount];
	
	/**
	 * Acts only in state 2 with a listener set; in any other state the call does nothing, and it
	 * returns false in every case.
	 */
	public final boolean startRun()
	{
		switch (runState)
		{
		case 2:		// 2: idle, waiting for a run request
			if (listener != null)
			{
				busyText = null;
				
				// clear livedata
				lastTimestamp = 0L;
				
				pendingFlush = false;
				
				firstPointSeen = false;
				
				// Each series is emptied and its envelopes and timestamp are reset, so the new
				// run's points are not rejected as older than the previous run's.
				for (DataSeries livedataItem : livedataItems)
				{
					synchronized (livedataItem.samples)
					{
						livedataItem.samples.clear();
					}
					
					livedataItem.rebuildEnvelopes();
					
					livedataItem.lastTimestamp = 0;
					
					livedataItem.notifyListeners();
				}
				
				// 4 marks a requested run until nativeCb_notifyRunningNow moves it to 5.
				runState = 4;
				
				listener.onRunState(runState);
				
				// activate the run
				synchronized (runLock)
				{
					// Setting result before notify lets RunnerThread see the request even if it
					// was not yet waiting.
					runLock.result = true;
					
					runLock.notify();
				}
			}
			
			break;
		}
		
		return false;
	}
	
	public final int getRunState()
	{
		synchronized (this)
		{	
			return runState;
		}
	}
	
	private native int nativeCallUserRunProc(long testHandle);
	
	public interface UiListener
	{
		void onRunState(int runState);
		
		void onInputParamAdded(ValueRowModel input);
		
		void onLivedataAdded(DataSeries livedata);
		
		void onCommonSettingsChanged();
		
		void onRunResult(int result);
		
		void onTabularUpdated(K5TestInterfaceAndroidImpl testInterface);

		void onTabularCleared();
		
		void onLivedataDataReady(DataSeries livedata);

		void onBusyTextChanged();
		
		void onLivedataModeSet();
	}
	
	public K5TestActivity listener;
	
	public int runState = 0;
	
	public ResultHolder runLock = new ResultHolder();
	
	ResultHolder createLock = new ResultHolder();
	
	public String description, conditions, sequence;
	
	public String busyText = null;
	
	private class RunnerThread extends Thread
	{
		RunnerThread(ServiceInfo info)
		{
			infoHandle = info.getServiceInfoHandle();
		}
		
		private long infoHandle;
		
		@Override
		public final void run()
		{
			// The native test is created and its create procedure runs before the idle state is
			// entered, so startRun is refused until both finish.
			nativeHandle = nativeCreate(infoHandle);
			
			nativeCallUserCreateProc(nativeHandle);

			runState = 2; 	// 2: idle, waiting for a run request
			
			// Message 0 carries the new state in arg1; the handler does not read arg2.
			uiHandler.obtainMessage(0, runState, 14).sendToTarget();
			
			synchronized (runLock)
			{
				// The loop holds runLock, and wait releases it, so startRun can enter its block
				// while this thread waits. The loop ends only once runLock.cancelled is set and
				// the thread is woken.
				while (!runLock.cancelled)
				{
					if (runLock.result)
					{
						runLock.result = false;
						// result is cleared first, so one request runs the native procedure once.
						// Its result is posted as message 10, and then the state returns to 2.
						int result = nativeCallUserRunProc(nativeHandle);
						uiHandler.obtainMessage(10, result, result).sendToTarget();
						runState = 2;		// back to idle
						uiHandler.obtainMessage(0, runState, result).sendToTarget();
					}
					
					try
					{
						runLock.wait();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
			
			// send a last update when the runner thread terminates
			runState = 7;
			
			// Signalling createLock after the final state lets a thread that waits on it learn
			// that the runner has finished.
			uiHandler.obtainMessage(0, runState, 10).sendToTarget();
			
			synchronized (createLock)
			{
				createLock.cancelled = true;
				
				createLock.notify();
			}
		}
	}
	
	private RunnerThread runnerThread = null;
	
	/**
	 * Read under the list's own monitor because the nativeCb_ methods add entries under the same
	 * monitor.
	 */
	public final int getInputParamCount()
	{
		synchronized (inputParams)
		{
			return inputParams.size();
		}
	}
	
	public final ValueRowModel getInputParam(int index)
	{
		synchronized (inputParams)
		{
			return inputParams.get(index);
		}
	}
	
	public final int getLivedataCount()
	{
		synchronized (livedataItems)
		{
			return livedataItems.size();
		}
	}
	
	public final DataSeries getLivedataItem(int index)
	{
		synchronized (livedataItems)
		{
			return livedataItems.get(index);
		}
	}
	
	public final int getTabularRowCount()
	{
		synchronized (tabularRows)
		{
			return tabularRows.size();
		}
	}
	
	public final PropertyTable getTabularRow(int index)
	{
		synchronized (tabularRows)
		{
			return tabularRows.get(index);
		}
	}
	
	private ArrayList<ValueRowModel> inputParams = new ArrayList<ValueRowModel>();
	private ArrayList<DataSeries> livedataItems = new ArrayList<DataSeries>();
	public int mode = 0;
	public double sampleInterval = 10000.0;

	public long lastTimestamp = 0L;
	private ArrayList<PropertyTable> tabularRows = new ArrayList<PropertyTable>();
	/**
	 * Filled by native callbacks and drained by message 5; it is guarded by its own monitor.
	 */
	ArrayList<LivedataPoint> pendingPoints = new ArrayList<LivedataPoint>();
	boolean pendingFlush = false;
	boolean firstPointSeen = false;
	
	/**
	 * Holds one data point from nativeCb_addLivedataItemDataPoint until the next flush message
	 * moves it into its series.
	 */
	static final class LivedataPoint
	{
		int index;
		
		double value;
		
		long time;
	}

	/**
	 * Matches the id field, not the list position. The first match wins, and null is returned
	 * if nothing matches.
	 */
	public final ValueRowModel findInputParam(int index)
	{
		synchronized (inputParams)
		{
			for (ValueRowModel inputParam : inputParams)
			{
				if (inputParam.id == index)
				{
					return inputParam;
				}
			}
		}
		
		return null;
	}

	/**
	 * Matches itemIndex rather than list position and returns the first match, or null.
	 */
	public final DataSeries findLivedataItem(int index)
	{
		synchronized (livedataItems)
		{
			for (DataSeries livedataItem : livedataItems)
			{
				if (livedataItem.itemIndex == index)
				{
					return livedataItem;
				}
			}
		}
		
		return null;
	}
	
	final class UiHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// Returning to idle also clears any busy text before the listener hears the new state.
			case 0:		// run state update
				int runState = msg.arg1;
				
				if (runState == 2)
				{
					busyText = null; 
					
					if (listener != null)
					{
						listener.onBusyTextChanged();
					}
				}
									
				if (listener != null)
				{
					listener.onRunState(runState);
				}
				break;
			case 7:		// tabular item
				
				TabularCell tabularCell = (TabularCell) msg.obj;
				
				if (tabularCell.level == 0)
				{
					// A level-0 cell names a label slot; null text gives e.g. "Value 2" for row 2.
					// row must be below the column count of the last nativeCb_setLivedataMode.
					labels[tabularCell.row] = (tabularCell.text == null) ? "Value "+tabularCell.row : tabularCell.text;
					
					// onTabularUpdated fires once per existing row, so with no rows a label change
					// reaches no listener.
					for (PropertyTable row : tabularRows)
					{
						row.setNames(labels);
						
						if (listener != null)
						{
							listener.onTabularUpdated(K5TestInterfaceAndroidImpl.this);
						}
					}
				}
				else
				{
					// Level n fills row n-1, and missing rows are appended first. For example,
					// level 3 with one row present adds two rows, each with columnCount entries
					// and the current labels.
					int levelIndex = tabularCell.level-1;
					
					while (tabularRows.size() < (levelIndex+1))
					{
						PropertyTable row = new PropertyTable();
						
						row.setEntryCount(columnCount);

						row.setNames(labels);
						
						tabularRows.add(row);
					}
					
					tabularRows.get(levelIndex).setEntry(tabularCell.row, tabularCell.column, tabularCell.text, tabularCell.value, tabularCell.format);
					
					if (listener != null)
					{
						listener.onTabularUpdated(K5TestInterfaceAndroidImpl.this);
					}
				}
				break;
			case 8:		// clear tabular data
				if (listener != null)
				{
					// The rows are cleared only when a listener is set; without one, earlier rows
					// stay.
					tabularRows.clear();
					
					listener.onTabularCleared();
				}
				break;
			case 9:		// common settings
				if (listener != null)
				{
					listener.onCommonSettingsChanged();
				}
				break;
			case 10:	// test result
				if (listener != null)
				{
					listener.onRunResult(msg.arg1);
				}
				break;
			case 1:		// input parameter added
				if (listener != null)
				{
					listener.onInputParamAdded((ValueRowModel) msg.obj);
				}
				break;
			case 2:		// input parameter value changed, no UI callback
				break;
			case 3:		// livedata mode
				if (listener != null)
				{
					listener.onLivedataModeSet();
				}
				break;
			case 4:		// livedata item added
				if (listener != null)
				{
					listener.onLivedataAdded((DataSeries) msg.obj);
				}
				break;
			case 5:		// flush pending livedata points
				synchronized (pendingPoints)
				{
					// Points whose index matches no series are dropped, and a point older than its
					// series' lastTimestamp is not added.
					for (LivedataPoint point : pendingPoints)
					{
						DataSeries livedataItem = findLivedataItem(point.index);
						
						if (livedataItem != null)
						{
							double value = point.value;
							
							long timestamp = point.time;
							
							if (timestamp >= livedataItem.lastTimestamp)
							{
								DataSeries.Sample sample = new DataSeries.Sample();
								
								sample.value = value;
								
								sample.timestamp = timestamp;
								
								synchronized (livedataItem.samples)
								{
									livedataItem.samples.add(sample);
								}
								
								// remember the most recent timestamp; older points are skipped
								
								livedataItem.lastTimestamp = sample.timestamp;
								
								livedataItem.addSample(sample);

								livedataItem.notifyListeners();
							}
					
							// The first matched point after startRun sets lastTimestamp and fires
							// onLivedataDataReady once, even if its own sample was skipped as
							// older.
							if (!firstPointSeen)
							{
								lastTimestamp = point.time;
								
								if (listener != null)
								{
									listener.onLivedataDataReady(livedataItem);
								}
								
								firstPointSeen = true;
							}
						}
					}
					
					// Clearing pendingFlush inside the lock means the next added point posts a
					// fresh flush message.
					pendingPoints.clear();
					pendingFlush = false;
				}
				
				break;
			case 6:		// busy text
				// A null text is stored as it is and still notifies the listener.
				busyText = (String) msg.obj;
				
				if (listener != null)
				{
					listener.onBusyTextChanged();
				}
				break;
			}
		}
	}
	
	UiHandler uiHandler = null;
	
    private void nativeCb_setCommonSettings(boolean autoStart, boolean continuousLoop /*aka. "Cyclic mode"*/)
    {
    	synchronized (this)
    	{
			this.commonFlag = autoStart;
			
			this.cyclicChecked = continuousLoop;
    	}
    	
    	// Posted after the lock is released; the handler only notifies the listener.
    	uiHandler.obtainMessage(9).sendToTarget();
    }
    
    public final boolean isCommonFlag()
    {
		synchronized (this)
		{	
			return commonFlag;
		}
    }
    
    public final boolean isCyclicChecked()
    {
		synchronized (this)
		{	
			return cyclicChecked;
		}
    }
	
    private void nativeCb_addInputParameter_spinValue(int count, long labelRef, long hintRef, int digit, double minValue, double stepValue, double maxValue, double initialValue)
    {
    	LcString label = LcString.ofLocalized(labelRef);
    	
    	LcString hint = LcString.ofLocalized(hintRef);
    	
    	// Kind 0 takes its value as the double passed to nativeCb_setInputParameterValue; the
    	// constructor takes stepValue before minValue and maxValue.
    	final ValueRowModel inputParam = new ValueRowModel(0, count, label, hint, digit, stepValue, minValue, maxValue, initialValue);
  
    	synchronized (inputParams)
    	{
    		inputParams.add(inputParam);
    	}
		
    	uiHandler.obtainMessage(1, inputParam).sendToTarget();
    }

    private void nativeCb_addInputParameter_checkBox(int count, long labelRef, long hintRef, int checkBoxLimit, boolean checked)
    {
    	LcString label = LcString.ofLocalized(labelRef);
    	
    	LcString hint = LcString.ofLocalized(hintRef);
    	
    	// A check box is kind 1 with range 0..1, no decimals, step 1, and a value of 1.0 or 0.0.
    	ValueRowModel inputParam = new ValueRowModel(1, count, label, hint, 0, 1.0, 0.0, 1.0, checked ? 1.0 : 0.0);
    	
    	synchronized (inputParams)
    	{
			inputParams.add(inputParam);
		}
    	
    	uiHandler.obtainMessage(1, inputParam).sendToTarget();
    }
    
    private void nativeCb_setInputParameterValue(int count, boolean checked, double value)
    {
    	ValueRowModel inputParam = findInputParam(count);
    	
    	if (inputParam != null)
    	{
    		// Kind 0 takes value, and kind 1 takes checked as 1.0 or 0.0. Other kinds keep their
    		// value, but message 2 is still posted, and the handler ignores it.
    		switch (inputParam.kind)
    		{
    		case 0:
    			inputParam.currentValue = value;
    			inputParam.notifyListeners();
    			break;
    		case 1:
    			inputParam.currentValue = checked ? 1.0 : 0.0;
    			inputParam.notifyListeners();
    			break;
    		}
    		
			uiHandler.obtainMessage(2, inputParam).sendToTarget();
    	}
    }
    
    private void nativeCb_setLivedataMode(int mode, double sampleInterval, int columnCount)
    {
    	this.mode = mode;
    	
    	this.sampleInterval = sampleInterval;
    	
    	this.columnCount = columnCount;
    	
    	// A new labels array discards every label set so far; later level-0 cells refill it.
    	this.labels = new String[columnCount];
    	
    	uiHandler.obtainMessage(3).sendToTarget();
    }
    
    private void nativeCb_addLivedataItem(int index, int mode, long labelRef, long unitRef, int digits, int lowerLimitDefaultStep, double lowerLimit, double upperLimit, boolean initialEnable, boolean initialick, boolean modifyLimit, boolean modifyStep)
    {
    	LcString label = LcString.ofLocalized(labelRef);
    	
    	LcString unit = LcString.ofLocalized(unitRef);
    	
    	DataSeries livedata = new DataSeries(index, label, unit, digits, lowerLimitDefaultStep, lowerLimit, upperLimit, initialEnable, initialick, modifyLimit, modifyStep);
    	
		synchronized (livedataItems)
		{
			livedataItems.add(livedata);
		}
		
		uiHandler.obtainMessage(4, livedata).sendToTarget();
    }
    
    private boolean nativeCb_isAbortRequested()
    {
		synchronized (this)
		{	
			// Either state 6 or a cancelled runLock tells the native procedure to stop.
			return runState == 6 || runLock.cancelled;
		}    	
    }
    
    private void nativeCb_notifyRunningNow()
    {
		synchronized (this)
		{	
    		runState = 5;
		}
    	
    	uiHandler.obtainMessage(0, 5, 0).sendToTarget();
    }

    private void nativeCb_addLivedataItemDataPoint(int index, double value, long timestamp)
    {
    	LivedataPoint point = new LivedataPoint();
    	
    	point.index = index;
    	
    	point.value = value;
    	
    	point.time = timestamp;
    	
    	boolean needsFlush;
    	
		synchronized (pendingPoints)
		{
			pendingPoints.add(point);
		
			// Only the point that finds no flush pending posts message 5. For example, three
			// points added before the handler runs are all delivered by one flush.
			needsFlush = !pendingFlush;
		}
		
		if (needsFlush)
		{
			pendingFlush = true;
			
			uiHandler.obtainMessage(5).sendToTarget();
		}
    }
    
    /**
     * Returns 0.0 if no parameter has this id.
     */
    private double nativeCb_getInputParameterValue_double(int index)
    {
    	ValueRowModel inputParam = findInputParam(index);
    	
    	if (inputParam != null)
    	{
    		return inputParam.currentValue;
    	}
    	
    	return 0.0;
    }
    
    private int nativeCb_getInputParameterValue_int(int index)
    {
    	ValueRowModel inputParam = findInputParam(index);
    	
    	if (inputParam != null)
    	{
    		// The cast truncates toward zero, so 2.9 gives 2 and -1.5 gives -1; an unknown id
    		// gives 0.
    		return (int) inputParam.currentValue;
    	}
    	
    	return 0;
    }
    
    /**
     * Returns false for an unknown index; otherwise copies the series' latest sample into the
     * native datapoint and returns true.
     */
    private boolean nativeCb_getLivedataLatestDatapoint(int index, long datapointHandle)
    {
    	DataSeries livedataItem = findLivedataItem(index);
    	
    	if (livedataItem != null)
    	{
    		DataSeries.Sample sample = new DataSeries.Sample();
    		
    		livedataItem.readLatestSample(sample);
    		
    		nativeSetDATAPOINT(datapointHandle, sample.timestamp, sample.value);
    		
    		return true;
    	}
    	
    	return false;
    }
    
    private boolean nativeCb_isCyclicChecked()
    {
    	synchronized (this)
    	{
    		return cyclicChecked;
    	}
    }

	private void nativeCb_setRunningBusyText(String busyText)
	{
		uiHandler.obtainMessage(6, busyText).sendToTarget();
	}
	
	/**
	 * Carries one nativeCb_setTabularDataItem call to the handler; level 0 sets a label, and
	 * higher levels fill a cell in a row.
	 */
	private static final class TabularCell
	{
		int level;
		
		int row;
		
		int column;

		String text;

		double value;
		
		int format;
	}
	
	private void nativeCb_setTabularDataItem(int level, int row, int column, String text, double value, int format)
	{
		TabularCell tabularCell = new TabularCell();
		
		tabularCell.level = level;
		
		tabularCell.row = row;
		
		tabularCell.column = column;
		
		tabularCell.text = text;
		
		tabularCell.value = value;
		
		tabularCell.format = format;
		
		uiHandler.obtainMessage(7, tabularCell).sendToTarget();
	}
    
	private void nativeCb_clearTabularData()
	{
		// Clearing happens on the handler thread, in order after any cells posted before it.
		uiHandler.obtainMessage(8).sendToTarget();
	}
}
