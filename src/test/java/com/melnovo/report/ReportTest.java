/*
 * Tests Report's file handling. These tests cover how a report file is named from its report name,
 * how numbered note records are added to it and read back, and how getStatus reflects the storage
 * state and whether the file exists.
 */
package com.melnovo.report;

import static org.junit.Assert.*;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

	@Before
	public void setUp() {
		// Each test starts with storage mounted and no report attached, so the first record opens
		// a new file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Report.setReportPath(null);
	}

	@Test
	public void notesAreNumberedType255AndKeptInANamedFile() {
		// The characters / : " in the name become "_", giving "a_b__c_". They follow a prefix of
		// six digits, "_", and four digits.
		Report.setReportName("a/b:\"c\"");
		assertEquals(0, Report.createRecord("Note", "first"));
		String name = Report.getReportPath();
		assertTrue(name, name.matches("\\d{6}_\\d{4}_a_b__c_"));
		assertEquals(0, Report.createRecord("Note", "second"));
		assertEquals(name, Report.getReportPath());

		ArrayList<Report.FileInfo> list = new ArrayList<Report.FileInfo>();
		assertEquals(0, Report.listRecords(list));
		assertEquals(2, list.size());
		assertEquals(255, list.get(0).recordIndex & 0xFF);
		assertEquals(255, list.get(1).recordIndex & 0xFF);
		// Each new record gets a higher index, and its low byte of 255 marks the record type.
		assertTrue(list.get(1).recordIndex > list.get(0).recordIndex);
		assertEquals("second", Report.readRecord(list.get(1).recordIndex));

		// A new report of the same name in the same minute gets "_(1)".
		Report.setReportPath(null);
		assertEquals(0, Report.createRecord("Note", "other"));
		String next = Report.getReportPath();
		// A new report under the same name in the same minute gets "_(1)". If the minute has
		// changed, the first 11 characters, which are the digit prefix, differ instead.
		assertTrue(next, next.equals(name + "_(1)") || !next.startsWith(name.substring(0, 11)));
	}

	@Test
	public void statusFollowsTheFileAndTheStorage() {
		// Status is 2 with no file, 0 with a written file, 1 once storage is unmounted, and 2
		// again after the file is deleted. Before each check the path is cleared and set again,
		// and getStatus is read after that.
		assertEquals(2, Report.getStatus());
		Report.createRecord("Note", "x");
		assertEquals(0, Report.getStatus());
		File file = new File(Report.getReportDirectory(), Report.getReportPath() + ".sm2");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Report.setReportPath(null);
		Report.setReportPath(file.getPath());
		assertEquals(1, Report.getStatus());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		file.delete();
		Report.setReportPath(null);
		Report.setReportPath(file.getPath());
		assertEquals(2, Report.getStatus());
	}
}
