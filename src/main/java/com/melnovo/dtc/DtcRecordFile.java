/*
 * Holds one diagnostic trouble code record in memory as a `DtcRecordData`, with a list of items
 * and an array of format entries. `nativeCb_setHeader` must run first because it allocates both
 * containers; the per-index setters then fill them and the getters read them back. Descriptions
 * and labels are read in `LcString.currentLanguage`, and colors are stored with red and blue
 * swapped.
 */
package com.melnovo.dtc;

import com.melnovo.LcString;
import com.melnovo.report.Report;

import java.util.ArrayList;

import app.ui.LabeledValue;
import app.ui.ParcelableItem;
import app.ui.UiUtils;

public class DtcRecordFile
{
	/**
	 * Must be non-null before any accessor runs, because every method dereferences it without a
	 * check.
	 */
	public DtcRecordData data;

	private String nativeCb_getDtcItemCode(int index)
	{
		return data.items.get(index).title;
	}
	
	private String nativeCb_getDtcItemDescription(int index)
	{
		// Picks the translation for the active language from `mLang`, so it only works for items
		// already filled by `nativeCb_setDtcItem`.
		return data.items.get(index).text.mLang[LcString.currentLanguage];
	}
	
	private int nativeCb_getDtcItemFlags(int index)
	{
		return data.items.get(index).flags;
	}

	private String nativeCb_getDtcFormatEntryName(int index)
	{
		return data.formatEntries[index].label.mLang[LcString.currentLanguage];
	}

	/**
	 * Format entry colors are stored with red and blue swapped, so reads swap them back.
	 */
	private int nativeCb_getDtcFormatEntryColor(int index)
	{
		return UiUtils.swapRedBlueChannels(data.formatEntries[index].color);
	}

	private int nativeCb_getDtcFormatEntryMask(int index)
	{
		return data.formatEntries[index].mask;
	}

	/**
	 * Replaces the items list and the format-entry array with fresh placeholder objects, which
	 * discards anything set earlier. For example, `cntItems` 3 yields empty items at indices 0 to
	 * 2, ready for `nativeCb_setDtcItem`.
	 */
	private void nativeCb_setHeader(String title, String desc, int cntFormatEntries, int cntItems)
	{
		if (title == null)
		{
			title = "";
		}
		if (desc == null)
		{
			desc = "";
		}
		
		data.description = desc;
		data.title = title;
		data.items = new ArrayList<ParcelableItem>();
		data.items.ensureCapacity(cntItems);
		
		for(int i = 0; i < cntItems; i++)
		{
			ParcelableItem item = new ParcelableItem();
			data.items.add(item);
		}
		
		// A negative `cntFormatEntries` throws `NegativeArraySizeException` here.
		data.formatEntries = new LabeledValue[cntFormatEntries];

		for(int i = 0; i < cntFormatEntries; i++)
		{
			data.formatEntries[i] = new LabeledValue();
		}
	}
	
	private void nativeCb_setDtcFormatEntry(int index, String label, int color, int mask)
	{
		LabeledValue ent = data.formatEntries[index];
		ent.label = new LcString(label);
		// The color is stored swapped so that `nativeCb_getDtcFormatEntryColor` can swap it back
		// on read.
		ent.color = UiUtils.swapRedBlueOpaque(color);
		ent.mask = mask;
	}

	private void nativeCb_setDtcItem(int index, String title, String desc, int flags)
	{
		// The index must be below the `cntItems` of the last `nativeCb_setHeader`, otherwise `get`
		// throws.
		ParcelableItem item = data.items.get(index);

		item.title = title;
		item.text = new LcString(desc);
		item.flags = flags;
	}

	public native int load(long plugin, int index, boolean extended);
	public native int save(long plugin, String name, String vin, int tsec, int typeIndex);

	public static final class DtcRecordData
	{
		public Report.FileInfo report;
		public ArrayList<ParcelableItem> items;
		public String description;
		public String title;
		public LabeledValue[] formatEntries;
	}
}
