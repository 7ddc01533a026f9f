/*
 * Wraps a native live-data handle for both recording and playback. `open` must succeed before
 * `startPlayback` or `startRecording`. `startPlayback` builds one `LiveItemFormatter` per item
 * plus scratch arrays. `fillBuffer` then copies the points of the blocks covering the window
 * [position, position + count] into each channel's caches. `seek` and `setWindowSize` move the
 * window and refill only when it leaves the loaded range. The recording calls and `getTotalTime`
 * hold the monitor on `this` around their native calls.
 */
package com.melnovo.livedata;

import app.ui.LiveItemFormatter;
import app.ui.ReportUtils;

/**
 * Encompasses both live recording and playback functionality.
 */
public class LiveRecorder
{
	/** Position of the left border of the visible window. */
	public int position;
	
	/**
	 * Width of the visible window; zero makes `fillBuffer` clear the caches and load nothing.
	 */
	public int count;

	public LiveItemFormatter[] channels;

	public long nativeHandle;

	/** Detached (set to null) before playback stops. */
	public Object listener;

	/**
	 * Captured from the native block range on each `fillBuffer`; `seek` compares against them to
	 * decide whether a reload is needed.
	 */
	private int blockTimeMax;
	private int blockTimeMin;
	/**
	 * Start time of the last block read by `fillBuffer`; `seek` and `setWindowSize` treat it as
	 * the right edge of the loaded data.
	 */
	public int blockTime;
	private int blockDuration = 100;
	
	private int[] pointTimes;
	private double[] values;

	/** Creates the native object.
	 * @return Negative error code on failure */
	public final int open(long serviceId)
	{
		// Opening twice throws. A zero handle from `createObject` is reported as -5 and leaves the
		// object unopened.
		if(nativeHandle != 0)
			throw new IllegalStateException();
		
		nativeHandle = createObject(serviceId);
		if(nativeHandle == 0)
			return -5;

		return 0;
	}
	
	/** Starts playback of a recorded file, makes the item list available
	 * and seeks to the first block.
	 * @return Error code, or the result of seeking to the first block */
	public final int startPlayback(int vid)
	{
		if(nativeHandle == 0)
			throw new IllegalStateException();

		// Cleared first so that a failed start leaves no stale channels from an earlier file.
		channels = null;
		
		int blockIndex = StartPlayback(nativeHandle, vid);
		if(!ReportUtils.isValidId(blockIndex))
			return blockIndex;

		int count = GetItemCount(nativeHandle);

		channels = new LiveItemFormatter[count];
		for(int i = 0; i < count; i++)
		{
			channels[i] = new LiveItemFormatter(this, i);
		}

		// One slot per item, because `GetBlockPoints` yields one time and one value per item for
		// each block.
		pointTimes = new int[count];
		values = new double[count];
		
		int blockCount = GetBlockCount(nativeHandle);
		// Integer average block length; total 5000 over 50 blocks gives 100. Zero blocks, or total
		// 40 over 50 blocks, give 0, which is then raised to 1.
		blockDuration = blockCount > 0 ? GetTotalTime(nativeHandle) / blockCount : 0;
		if(blockDuration == 0)
			blockDuration = 1;
		
		return SeekBlock(nativeHandle, 0, 0);
	}

	public final int getTotalTime()
	{
		if(nativeHandle == 0)
			throw new IllegalStateException();

		synchronized(this)
		{
			return GetTotalTime(nativeHandle);
		}
	}

	/** Loads the points of the window [position:position + count] into
	 * the channel buffers.
	 * @return Status code */
	public final int fillBuffer()
	{
		for(int i = 0; i < channels.length; i++)
		{
			// Restarts every channel's write position, so the new window overwrites the old cache
			// contents.
			channels[i].valueCount = 0; // Reset write position
		}
		
		if(count == 0)
			return 0;

		int windowEnd = position + count;
		int blockIndex = SmartSeekAndReadBlockForBuffer(nativeHandle, position);

		blockTimeMax = GetBlockTimeRangeMax(nativeHandle);
		blockTimeMin = GetBlockTimeRangeMin(nativeHandle);
		
		if(blockTimeMax >= 0)
		{
			if(blockTimeMin >= 0)
			{
			}
		}
		
		// Each block read adds one point per channel. The loop stops after reading a block whose
		// start lies past `windowEnd`, or when the read returns an invalid id. With position 1000
		// and count 500, blocks starting at 1400 and 1600 are both read, and the 1600 block ends
		// the loop.
		while(ReportUtils.isValidId(blockIndex))
		{
			blockTime = GetBlockTimeRangeMin(nativeHandle);
			
			GetBlockPoints(nativeHandle, pointTimes, values);
			for(int i = 0; i < channels.length; i++)
			{
				LiveItemFormatter item = channels[i];
				int time = pointTimes[i];
				double value = values[i];
				
				// Points beyond a channel's cache capacity are dropped without error.
				if(item.valueCount < item.indexCache.length)
				{
					item.indexCache[item.valueCount] = time;
					item.valueCache[item.valueCount] = value;
					item.valueCount++;
				}
			}
			
			if(GetBlockTimeRangeMin(nativeHandle) > windowEnd)
				break;
			
			blockIndex = ReadBlock(nativeHandle);
		}
		
		// This is the last block index read, which may be an invalid id once the data runs out.
		return blockIndex;
	}

	/** Changes current left position of the visible window, reloading the buffers if needed. */
	public final void seek(int newPos)
	{
		if(newPos == position)
			return;
		boolean within;
		if(newPos > position)
		{
			within = (newPos >= blockTimeMin) && ((newPos + count) <= blockTime);
		}
		else
		{
			within = (newPos >= blockTimeMax) && ((newPos + count) <= blockTime);
		}

		position = newPos;

		// When the window still lies inside the loaded blocks, only `position` changes and the
		// caches are reused.
		if(!within)
		{
			fillBuffer();
		}
	}
	
	public final void setWindowSize(int newSize)
	{
		count = newSize;
		// Only a right edge past `blockTime` forces a reload; a shrinking window keeps the current
		// caches.
		if((position + count) <= blockTime)
			return;
		
		fillBuffer();
	}
	
	public final int startRecording(long vin, String title)
	{
		if(nativeHandle == 0)
			throw new IllegalStateException();
		
		synchronized(this)
		{
			return StartRecordingFromServiceInfo(nativeHandle, vin, title);
		}
	}
	
	public final boolean isRecording()
	{
		synchronized(this)
		{
			// Without a handle it reports false rather than calling native code.
			if(nativeHandle != 0)
				return IsRecording(nativeHandle);
		}
		
		return false;
	}

	public final int writeBlockPoints(long time)
	{
		int res = 0;

		synchronized(this)
		{
			// When not recording, nothing is written and 0 is returned.
			if(IsRecording(nativeHandle))
				res = WriteBlockPointsFromServiceInfo(nativeHandle, time);
		}
		
		return res;
	}

	// ------------------- Native code ---------------------

	private static native long createObject(long serviceId);
	public static native void destroyObject(long handle);

	public static native int GetItemCount(long handle);
	public static native String GetItemUnits(long handle, int index);
	public static native int GetItemPrecision(long handle, int index);
	public static native boolean GetItemSelected(long handle, int index);
	public static native void SetItemSelected(long handle, int index, boolean checked);
	public static native String GetItemName(long handle, int index);
	public static native double GetItemMin(long handle, int index);
	public static native double GetItemMax(long handle, int index);
	public static native void SetItemRange(long handle, int index, double min, double max);
	private static native int GetTotalTime(long handle);
	private static native boolean IsRecording(long handle);
	private static native int StartRecordingFromServiceInfo(long handle, long vin, String title);
	private static native int WriteBlockPointsFromServiceInfo(long handle, long time);
	public static native int StopAnything(long handle, boolean playback);

	public static native String GetItemTextValue(long handle, int index, double value, int precision);

	public static native int SaveSelection(long handle, int time_start, int time_end);

	public static native String GetRecordTitle(long handle);
	public static native boolean IsItemQuantized(long handle, int index);

	private static native int GetBlockTimeRangeMin(long handle);
	private static native int GetBlockTimeRangeMax(long handle);
	private static native int GetBlockCount(long handle);
	private static native int ReadBlock(long handle);
	private static native boolean GetBlockPoints(long handle, int[] times, double[] values);
	private static native int SmartSeekAndReadBlockForBuffer(long handle, int time);
	private static native int SeekBlock(long handle, int block_index, int direction);
	private static native int StartPlayback(long handle, int report_vid);
}
