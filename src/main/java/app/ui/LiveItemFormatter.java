package app.ui;

import com.melnovo.livedata.LiveRecorder;

public final class LiveItemFormatter
{
   public int[]      indexCache;
   public double[]   valueCache;
   public int        valueCount;

	String itemLabel;
	double cachedValue;
	StringBuffer valueText;
	int cachedDecimals;
	int cursorDecimals;
	boolean quantized;
	double rangeMin;
	double rangeMax;

	final LiveRecorder recorder;
   final int itemIndex;

	private int      minIndex;
	private int      maxIndex;
	private String[] textCache;

	public LiveItemFormatter(LiveRecorder recorder, int itemIndex)
	{
		this.indexCache = new int[2048];
      this.valueCache = new double[2048];

      this.recorder  = recorder;
      this.itemIndex = itemIndex;

      // The handle is checked before every native call; a zero handle throws instead of reaching
      // native code.
      if (this.recorder.nativeHandle == 0L)
         throw new IllegalStateException();
      quantized = LiveRecorder.IsItemQuantized(this.recorder.nativeHandle, this.itemIndex);
      if (this.recorder.nativeHandle == 0L)
         throw new IllegalStateException();
      rangeMin = LiveRecorder.GetItemMin(this.recorder.nativeHandle, this.itemIndex);
      if (this.recorder.nativeHandle == 0L)
         throw new IllegalStateException();
      rangeMax = LiveRecorder.GetItemMax(this.recorder.nativeHandle, this.itemIndex);
      if (this.recorder.nativeHandle == 0L)
         throw new IllegalStateException();
      cursorDecimals = LiveRecorder.GetItemPrecision(this.recorder.nativeHandle, this.itemIndex);
		valueText = new StringBuffer();
		cachedValue = Double.NaN;
		cachedDecimals = 0;

		updateIndexRange();
	}

	static final StringBuffer sharedBuffer = new StringBuffer();

	/*
	 * Powers of ten from 10^0 to 10^18
	 */
	private static final long powersOfTen[] =
	{
		1L, 10L, 100L, 1000L, 10000L, 100000L, 1000000L, 10000000L, 100000000L,
		1000000000L, 10000000000L, 100000000000L, 1000000000000L, 10000000000000L,
		100000000000000L, 1000000000000000L, 10000000000000000L, 100000000000000000L,
		1000000000000000000L
	};
	
	/**
	 * Append the value rounded to <i>precision</i> decimals (clamped to 0..18, and fewer where the
	 * value times 10^precision would pass the long range)
	 */
	static void appendNumber(final StringBuffer buffer, double value, int precision)
	{
		if (Double.isNaN(value))
		{
			buffer.append("NaN");
		}
		else if (Double.isInfinite(value))
		{
			buffer.append("Inf");
		}
		else
		{
			int i;
			
			if (value < 0)
			{
				buffer.append('-');
				value = -value;
			}
			
			// The table has 19 entries, so precision must stay within 0..18.
			if (precision >= 19)
				precision = 18;
			else if (precision < 0)
				precision = 0;
			// Fewer decimals where the scaled value would pass the long range.
			while (precision > 0 && value * powersOfTen[precision] >= Long.MAX_VALUE)
				--precision;
			
			final long mult = powersOfTen[precision];
			// Example: 1.05 at precision 3 gives mult 1000, fxd 1050, integer part 1, frac 50.
			final long fxd  = (long)(value * mult + 0.5);
			
			buffer.append(fxd / mult);
			
			if (precision > 0)
			{
				buffer.append('.');
				
				final long frac = fxd % mult;
				
				// pad the fraction with leading zeroes
				i = precision-1; 
				
				// Continuing 1.05: frac 50 is below 100, so one '0' is added, giving "1.050".
				while (i > 0 && frac < powersOfTen[i] && i < 19)
				{
					buffer.append('0');
					--i;
				}
				
				buffer.append(frac);
			}
		}
	}
	
	final void appendQuantized(StringBuffer buffer, int index)
	{
		final int offset = index - minIndex;
		
		if (textCache != null)
		{
			// Out-of-range indexes show "---" only when the cache exists; the uncached path passes
			// any index to the recorder.
			if (offset < 0 || offset >= textCache.length)
			{
				buffer.append("---");
				return;
			}
			
			// Each text is fetched from the recorder once, on first use.
			if (textCache[offset] == null)
         {
            if (recorder.nativeHandle == 0L)
               throw new IllegalStateException();
            textCache[offset] = LiveRecorder.GetItemTextValue(recorder.nativeHandle, itemIndex, index, 0);
         }
			
			buffer.append(textCache[offset]);
		}
		else
      {
         if (recorder.nativeHandle == 0L)
            throw new IllegalStateException();
         buffer.append(LiveRecorder.GetItemTextValue(recorder.nativeHandle, itemIndex, index, 0));
      }
	}

	/**
	 * Both bounds are sent every time, so each setter needs the other bound's current value.
	 */
	public final void setRangeMin(double value) { rangeMin = value; updateIndexRange(); if (recorder.nativeHandle == 0L) throw new IllegalStateException(); LiveRecorder.SetItemRange(recorder.nativeHandle, itemIndex, rangeMin, rangeMax); }
	public final void setRangeMax(double value) { rangeMax = value; updateIndexRange(); if (recorder.nativeHandle == 0L) throw new IllegalStateException(); LiveRecorder.SetItemRange(recorder.nativeHandle, itemIndex, rangeMin, rangeMax); }

	/**
	 * A quantized item's index range and text cache follow its range, at construction and on
	 * each range change.
	 */
	private void updateIndexRange()
	{
		if (quantized)
		{
			// Casts truncate toward zero, so fractional range bounds are cut off.
			minIndex = (int)rangeMin;
			maxIndex = (int)rangeMax;
			
			/**
			 * Cache the text of every possible value of this item
			 * when the range is small.
			 */
			final int numOptions = maxIndex - minIndex + 1;
			// Per-value text is cached only for 1 to 63 options; wider ranges ask the recorder on
			// every call. A wider range drops an earlier cache.
			textCache = numOptions > 0 && numOptions < 64 ? new String[numOptions] : null;
		}
	}
}
