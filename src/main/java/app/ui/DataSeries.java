/*
 * Keeps one item's samples and turns them into per-pixel-column envelopes (first, low, high and
 * last Y) for plotting. It also serves as a three-column DataModel whose columns are name, latest
 * value and unit. addSample maps each sample through xScale, yScale, baseOffset and stepSize, so
 * those must be set before rebuildEnvelopes replays the sample list. Flag changes notify both the
 * series listeners and the DataModel observers. Value text goes through a static StringBuffer
 * shared by all instances, with a one-entry text cache per series.
 */
package app.ui;

import com.melnovo.LcString;

import java.util.ArrayList;

public final class DataSeries implements DataModel
{
   private LcString  nameText;
	LcString  unitText;
   private int       digits;
   int               precision;
   double            minValue;
   double            maxValue;
   boolean	         enabled;
   boolean           visible;
	private boolean   changed;

   double            scaleFactor;
   double            displayMin;
   double            displayMax;
   boolean           fixedRange;

   public int        itemIndex;
   public ArrayList<Sample> samples;
   /**
    * In non-merge mode there is one envelope per run of samples that share a pixel column, kept in
    * arrival order.
    */
   ArrayList<Envelope> envelopes;
	ArrayList<Listener> listeners;


   private ArrayList<DataModel.ChangeListener>  observers;

   int               startIndex;
   double            xScale;        // multiplied by timestamp to get pixel X
   float             baseOffset;    // value=0 is at this Y coordinate in pixels
   double            yScale;        // pixel Y = baseOffset - value * yScale * stepSize
   public long				lastTimestamp;
   int					stepSize;
   boolean				running;
	/**
	 * Cache for formatValue: the last value, the precision and the text they produced.
	 */
	private double lastValue = 0;
	private int lastPrecision = 0;
	private String lastText = "0";

   // when true, a single envelope is kept and overwritten by every sample
   // @see addSample(), rebuildEnvelopes()
   private boolean   mergeEnvelopes;
   // read position of popEnvelope()
   int        replayIndex;

   public interface Listener
	{
		void onSeriesChanged(DataSeries changedSeries);
	}

	/**
	 * Shared by every DataSeries, so each use resets its length before appending.
	 */
	static final StringBuffer sharedBuffer = new StringBuffer();

   public DataSeries(int itemIndex, LcString name, LcString unit, int digits, int precision, double min, double max, boolean visible, boolean enabled, boolean mergeEnvelopes, boolean fixedRange)
   {
		samples		    = new ArrayList< Sample>();
		listeners	    = new ArrayList< Listener>();
      observers      = new ArrayList< DataModel.ChangeListener>();
      this.envelopes = new ArrayList<Envelope>();
      this.itemIndex = itemIndex;
      this.nameText = name;
		this.unitText = unit;
      this.digits    = digits;
      this.precision = precision;
      this.minValue  = min;
      this.maxValue  = max;
      this.visible   = visible;
		this.enabled   = enabled;
      this.changed   = false;

      this.scaleFactor = 1;
      this.displayMin  = minValue;
      this.displayMax  = maxValue;

      this.startIndex  = 0;
      this.xScale      = 1;
      this.yScale      = 1;
      this.baseOffset  = 0;
      this.lastTimestamp = 0;

      this.stepSize   = 1;
      this.running     = true;
      this.replayIndex = 0;
		this.mergeEnvelopes = mergeEnvelopes;
      this.fixedRange = fixedRange;
      flags = 0;
   }

   @Override
   public final int getId()
   {
      return itemIndex;
   }

	/**
	 * Only the envelopes change here; the sample is not stored in samples, so it reappears after
	 * rebuildEnvelopes only if the caller also added it to samples.
	 */
	public final void addSample(Sample s)
	{
		// convert and scale values to pixels
		final float px = (float)(s.timestamp * xScale);
		// Larger values give smaller Y. For example, baseOffset 100, value 2, yScale 10 and
		// stepSize 1 give py = 100 - 20 = 80.
		final float py = (float)(baseOffset - (s.value * yScale) * stepSize);
      Envelope addedEnvelope;

		if (envelopes.size() - 1 >= 0)
			addedEnvelope = envelopes.get(envelopes.size() - 1);
		else
			addedEnvelope = null;

      if (!mergeEnvelopes)
      {
         // Exact float equality with the last envelope's column widens that envelope; any other X,
         // even a smaller one, starts a new envelope.
         if ((addedEnvelope != null) && (addedEnvelope.xPos == px))
         {
         // high keeps the largest pixel Y and low the smallest. Two samples in one column at py 80
         // then 60 leave first 80, low 60, high 80, last 60.
         if (addedEnvelope.high < py)
            addedEnvelope.high = py;
         if (addedEnvelope.low > py)
				 addedEnvelope.low = py;
         addedEnvelope.last = py;
      }
         else
         {
            // create new envelope
            addedEnvelope = new Envelope();
            addedEnvelope.xPos  = px;
            addedEnvelope.first = py;
            addedEnvelope.low   = py;
            addedEnvelope.high  = py;
            addedEnvelope.last  = py;

            envelopes.add(addedEnvelope);
		}
		}
		else
      {
         // Merge mode keeps one envelope, and every sample overwrites all of it, so it reflects
         // only the latest sample.
         if (addedEnvelope == null)
			{
				addedEnvelope = new Envelope();
            envelopes.add(addedEnvelope);
			}

         addedEnvelope.xPos  = px;
         addedEnvelope.first = py;
         addedEnvelope.low   = py;
         addedEnvelope.high  = py;
         addedEnvelope.last  = py;
		}
	}

   /**
    * Rebuild envelope array from sample list
    */
	public final void rebuildEnvelopes()
	{
      // Clearing first matters because addSample extends the last envelope. With no samples,
      // envelopes stays empty.
      envelopes.clear();
		for (final Sample s : samples)
			addSample(s);
	}

	/**
	 * Copies the newest sample under the samples lock. On an empty list it returns false and
	 * leaves s untouched.
	 */
	public final boolean readLatestSample(Sample s)
	{
		synchronized(samples)
		{
			final int size = samples.size();

			if (size - 1 < 0)
				return false;

			final Sample latest = samples.get(size - 1);
			s.timestamp = latest.timestamp;
			s.value     = latest.value;
		}

		return true;
	}

	/**
	 * Decrement <i>replayIndex</i> and return the envelope in <i>envelopes</i> array
	 * at that position.
	 *
	 * @return Previous envelope or null when <i>replayIndex</i> is zero.
	 */
   public final Envelope popEnvelope()
	{
		// replayIndex counts down, so a caller that sets it to envelopes.size() walks from the
		// newest envelope to the oldest and then gets null.
		if (replayIndex != 0)
		{
			--replayIndex;
         return envelopes.get(replayIndex);
		}
			
			return null;
		}

	public static final class Envelope
	{
		float xPos;             // x position of the sample envelope, in pixels
		float first, low, high, last;	// first, low, high and last samples in envelope, in pixels
	}

	public static final class Sample
	{
		public long timestamp;
		public double value;
	}

	public final String formatValue(final double value, final int precision)
	{
		// The text is rebuilt only when the value or precision changes; two calls with 3.14159 and
		// 2 format once. NaN never equals itself, so NaN is always reformatted.
		if (lastValue != value || lastPrecision != precision)
		{
			sharedBuffer.setLength(0);
			UiUtils.appendDouble(sharedBuffer, value, precision);
			lastValue = value;
			lastPrecision = precision;
			lastText = sharedBuffer.toString();
		}

		return lastText;
	}

	// BEGIN DataModel
	int flags;

	@Override
	public final int getFlags()
	{
		return flags;
	}
	
	@Override
	public final void addFlags(int flagMask)
	{
		// Notifies only when new bits are set: flags 0b0101 with mask 0b0001 leaves flags
		// unchanged and calls nothing.
		final int oldFlags = flags;
		
		flags |= flagMask;
		
		if (oldFlags != flags)
			notifyListeners();
	}
	
	@Override
	public final void removeFlags(int flagMask)
	{
		// Same rule as addFlags: clearing bits that were already clear notifies no one.
		final int oldFlags = flags;
		
		flags &= ~flagMask;
		
		if (oldFlags != flags)
			notifyListeners();
	}
	
	@Override
	public final int getValueColumn()
	{
		// Index 1 is the value column, in line with case 1 of getText and getItemSummary.
		return 1;
	}
	
	@Override
	public final int getItemCount()
	{
		return 3;
	}
	
	@Override
	public final void addListener(DataModel.ChangeListener listener)
	{
		// A listener added twice is stored once, so it is notified once per change.
		if (!observers.contains(listener))
			observers.add(listener);
	}
	
	public final void notifyListeners()
	{
		// Series listeners run before the DataModel observers.
		for (Listener listener : listeners)
			listener.onSeriesChanged(this);
		
		for (DataModel.ChangeListener listener : observers)
			listener.onDataChanged();
	}
	
	@Override
	public final String getItemSummary(int series)
	{
		String detailText = "";
		
		// Indexes outside 0..2 fall through and return the empty string.
		switch (series)
		{
		case 0:
			detailText = nameText.mLang[LcString.currentLanguage];
			break;
		case 1:
			// widest of latest value, minimum and maximum
			{
				String valueText = "";
		      // A fresh Sample is filled here so the copy is made under the samples lock.
		      Sample s = new DataSeries.Sample();
		
		      if (readLatestSample(s))
				{
					sharedBuffer.setLength(0);
					UiUtils.appendDouble(sharedBuffer, s.value, precision);
					valueText = sharedBuffer.toString();
				}
		
				sharedBuffer.setLength(0);
				UiUtils.appendDouble(sharedBuffer, minValue, precision);
				final String minText = sharedBuffer.toString();
				sharedBuffer.setLength(0);
				UiUtils.appendDouble(sharedBuffer, maxValue, precision);
				final String maxText = sharedBuffer.toString();
				// The longest text wins, and a tie keeps the earlier candidate. If the latest
				// value's text has 3 characters and both min's and max's have 5, min's text is
				// returned after a leading space.
				if (minText.length() > valueText.length())
					valueText = minText;
				detailText = " " + (maxText.length() > valueText.length()
				              ? maxText
			                 : valueText);
			}
			break;
		case 2:
			detailText = unitText.mLang[LcString.currentLanguage];
			break;
		}
		
		return detailText;
	}
	
	@Override
	public final String getItemName(int series)
	{
		return "";
	}
	
	@Override
	public final int getItemFlags(int series)
	{
		return 0;
	}
	
	/**
	 * Get a caption that can be associated with a specific series.
	 * 
	 * @param series
	 * @return the caption that describes the datum <i>series</i>
	 */
	@Override
	public final String getText(int series)
	{
		String caption = "";
		
		switch (series)
		{
		case 0:
			caption = nameText.mLang[LcString.currentLanguage];
			break;
		case 1:
			{
				final int size = samples.size();
				// Uses the cached formatValue text, so repeated redraws of an unchanged value do
				// no formatting. With no samples the caption is empty.
				caption = size > 0
			           ? formatValue(samples.get(size - 1).value, precision)
			           : "";
		}
			break;
		case 2:
			caption = unitText.mLang[LcString.currentLanguage];
			break;
		}
		
		return caption;
	}
	
	@Override
	public final int getAlignment(int series)
	{
		// Only the value series, index 1, is right-aligned.
		return series == 1 ? 1 : 0;
	}
	
	@Override
	public final void removeListener(ChangeListener listener)
	{
		if (observers.contains(listener))
			observers.remove(listener);
	}
	// END
}
