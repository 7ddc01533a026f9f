/*
 * Bridges native table-record loading and saving to Java rows. On save, the native side reads
 * cells through the getter callbacks from record.items. On load, it calls nativeCb_setHeader to
 * size header.records and then nativeCb_setItem for each cell. header and record must be set
 * before the matching native call, because the callbacks use them without null checks.
 */
package com.melnovo.tabledata;

import com.melnovo.LcString;
import com.melnovo.report.Report;

import java.util.ArrayList;

import app.ui.ItemRow;

/**
 * Holds one table data record. Load and save are native; the private nativeCb_ methods read and
 * fill the rows by index, like those of DtcRecordFile.
 */
public class TableDataRecordFile
{
	public Header header;
	public RecordInfo record;

	private boolean nativeCb_isRowHeader(int row)
	{
		return record.items.get(row).isHeader;
	}

	/**
	 * A cell never filled reads as null.
	 */
	private String nativeCb_getItemText(int row, int col)
	{
		LcString s = record.items.get(row).string[col];
		// The text comes from the current language's slot of the stored LcString.
		return s == null ? null : s.mLang[LcString.currentLanguage];
	}

	private int nativeCb_getItemColor(int row, int col)
	{
		return record.items.get(row).color[col];
	}

	private int nativeCb_getItemTextColor(int row, int col)
	{
		return record.items.get(row).textColor[col];
	}

	/**
	 * Must run before nativeCb_setItem, which indexes into the rows built here.
	 */
	private void nativeCb_setHeader(String title, int cntCols, int cntRows)
	{
		// A null title becomes empty. For example, cntCols 3 and cntRows 2 give two new rows of
		// three cells each, replacing any earlier list.
		header.title = title == null ? "" : title;
		header.records = new ArrayList<ItemRow>();
		for (int i = 0; i < cntRows; i++)
		{
			header.records.add(new ItemRow(cntCols));
		}
	}

	private void nativeCb_setItem(int row, int col, boolean isHeader, String text, int color, int textColor)
	{
		ItemRow item = header.records.get(row);
		// isHeader belongs to the row, so the last cell written for a row decides it.
		item.isHeader = isHeader;
		item.string[col] = text == null ? null : new LcString(text);
		item.color[col] = color;
		item.textColor[col] = textColor;
	}

	public native int load(long fs, int record, boolean extended);
	public native int save(long fs, String title, String description, int columnCount, int rowCount);

	public static final class Header
	{
		public Report.FileInfo recordInfo;
		public String title;
		public ArrayList<ItemRow> records;
	}

	public static final class RecordInfo
	{
		public ArrayList<ItemRow> items;
		public String title;
		public String description;
		public int columnCount;
	}
}
