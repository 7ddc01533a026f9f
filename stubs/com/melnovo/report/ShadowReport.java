/*
 * Maps Report's native calls onto objects kept in RecordFileSystem's shared handle table:
 * CreateFsObject, createFileInfo, findOpen and RecordFile_createObject register a file system,
 * FileInfo, Find or RecordFile and return its handle, and every lookup checks the type, so a
 * handle of another kind reads as absent. Mount and Unmount accept an unmounted file system, while
 * the record and search calls need a mounted one. A RecordFile edits a copy of its record and
 * writes it back on close or destroy only if a setter or writeString changed it. A search walks
 * the numbers snapshotted at findOpen.
 */
package com.melnovo.report;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Stands in for the native engine: Report's natives, answered from the record file system of
 * RecordFileSystem (one real .sm2 file per mount). Handles are non-zero; 0 means failure.
 */
@Implements(Report.class)
public class ShadowReport {

	private static final class FileInfo {
		int number;
		long createTime;
		int size;
	}

	private static final class Find {
		ArrayList<Integer> numbers;
		int next;
	}

	private static final class RecordFile {
		RecordFileSystem fs;
		RecordFileSystem.Record record;
		boolean changed;
	}

	private static RecordFileSystem fs(long handle) {
		Object o = RecordFileSystem.get(handle);
		return o instanceof RecordFileSystem ? (RecordFileSystem)o : null;
	}

	private static RecordFile rf(long handle) {
		Object o = RecordFileSystem.get(handle);
		return o instanceof RecordFile ? (RecordFile)o : null;
	}

	private static FileInfo info(long handle) {
		Object o = RecordFileSystem.get(handle);
		return o instanceof FileInfo ? (FileInfo)o : null;
	}

	private static int fill(RecordFileSystem fs, int record, FileInfo info) {
		RecordFileSystem.Record r = fs == null ? null : fs.get(record);
		if (r == null || info == null) return RecordFileSystem.ERR_NOT_FOUND;
		info.number = r.number;
		info.createTime = r.createTime;
		info.size = r.body == null ? 0 : r.body.getBytes(StandardCharsets.UTF_8).length;
		return RecordFileSystem.OK;
	}

	@Implementation
	protected static long CreateFsObject() {
		return RecordFileSystem.put(new RecordFileSystem());
	}

	@Implementation
	protected static void DestroyFsObject(long handle) {
		RecordFileSystem fs = fs(handle);
		if (fs != null) fs.unmount();
		RecordFileSystem.remove(handle);
	}

	@Implementation
	protected static int Mount(long handle, String path, int flags) {
		RecordFileSystem fs = fs(handle);
		return fs == null ? RecordFileSystem.ERR_ARGUMENT : fs.mount(path, flags);
	}

	@Implementation
	protected static int Unmount(long handle) {
		RecordFileSystem fs = fs(handle);
		return fs == null ? RecordFileSystem.ERR_ARGUMENT : fs.unmount();
	}

	@Implementation
	protected static int deleteRecord(long handle, int record) {
		RecordFileSystem fs = RecordFileSystem.of(handle);
		return fs == null ? RecordFileSystem.ERR_NOT_OPEN : fs.delete(record);
	}

	@Implementation
	protected static long createFileInfo() {
		return RecordFileSystem.put(new FileInfo());
	}

	@Implementation
	protected static void destroyFileInfo(long handle) {
		RecordFileSystem.remove(handle);
	}

	@Implementation
	protected static int getFileInfo_name(long handle) {
		FileInfo i = info(handle);
		return i == null ? 0 : i.number;
	}

	@Implementation
	protected static long getFileInfo_create_time(long handle) {
		FileInfo i = info(handle);
		return i == null ? 0 : i.createTime;
	}

	@Implementation
	protected static int getFileInfo_size(long handle) {
		FileInfo i = info(handle);
		return i == null ? 0 : i.size;
	}

	@Implementation
	protected static long findOpen(long handle) {
		RecordFileSystem fs = RecordFileSystem.of(handle);
		if (fs == null) return 0;
		Find find = new Find();
		find.numbers = fs.numbers();
		return RecordFileSystem.put(find);
	}

	@Implementation
	protected static int findNext(long handle, long findHandle, long fileInfo) {
		Object o = RecordFileSystem.get(findHandle);
		if (!(o instanceof Find)) return RecordFileSystem.ERR_ARGUMENT;
		Find find = (Find)o;
		RecordFileSystem fs = RecordFileSystem.of(handle);
		// Records deleted since findOpen are skipped; -2 marks the end.
		while (find.next < find.numbers.size())
			if (fill(fs, find.numbers.get(find.next++), info(fileInfo)) == RecordFileSystem.OK) return RecordFileSystem.OK;
		return RecordFileSystem.ERR_NOT_FOUND;
	}

	@Implementation
	protected static void findClose(long handle, long findHandle) {
		RecordFileSystem.remove(findHandle);
	}

	@Implementation
	protected static int GetFileInfo(long handle, int record, long fileInfo) {
		return fill(RecordFileSystem.of(handle), record, info(fileInfo));
	}

	@Implementation
	protected static long RecordFile_createObject(long handle) {
		RecordFileSystem fs = RecordFileSystem.of(handle);
		if (fs == null) return 0;
		RecordFile rf = new RecordFile();
		rf.fs = fs;
		return RecordFileSystem.put(rf);
	}

	@Implementation
	protected static void RecordFile_destroyObject(long record) {
		RecordFile_close(record);
		RecordFileSystem.remove(record);
	}

	/** A new record of the type, dated now and open for writing; returns its number. */
	@Implementation
	protected static int RecordFile_create(long record, int type) {
		RecordFile rf = rf(record);
		if (rf == null) return RecordFileSystem.ERR_ARGUMENT;
		int number = rf.fs.create(type, null, null, null);
		if (number >= 0) rf.record = rf.fs.get(number);
		return number;
	}

	@Implementation
	protected static int RecordFile_open(long record, int number) {
		RecordFile rf = rf(record);
		if (rf == null) return RecordFileSystem.ERR_ARGUMENT;
		rf.record = rf.fs.get(number);
		rf.changed = false;
		return rf.record == null ? RecordFileSystem.ERR_NOT_FOUND : RecordFileSystem.OK;
	}

	/** Commits the changes made since the record was opened. */
	@Implementation
	protected static void RecordFile_close(long record) {
		RecordFile rf = rf(record);
		if (rf == null || rf.record == null) return;
		if (rf.changed) rf.fs.write(rf.record);
		rf.record = null;
		rf.changed = false;
	}

	@Implementation
	protected static String RecordFile_getTitle(long record, boolean ext) {
		RecordFile rf = rf(record);
		return rf == null || rf.record == null ? null : rf.record.title;
	}

	@Implementation
	protected static String RecordFile_getDescription(long record) {
		RecordFile rf = rf(record);
		return rf == null || rf.record == null ? null : rf.record.description;
	}

	@Implementation
	protected static void RecordFile_setTitle(long record, String value) {
		RecordFile rf = rf(record);
		if (rf == null || rf.record == null) return;
		rf.record.title = value;
		rf.changed = true;
	}

	@Implementation
	protected static void RecordFile_setDescription(long record, String value) {
		RecordFile rf = rf(record);
		if (rf == null || rf.record == null) return;
		rf.record.description = value;
		rf.changed = true;
	}

	/** Replaces the body. */
	@Implementation
	protected static int RecordFile_writeString(long record, String text) {
		RecordFile rf = rf(record);
		if (rf == null || rf.record == null) return RecordFileSystem.ERR_NOT_OPEN;
		rf.record.body = text;
		rf.changed = true;
		return RecordFileSystem.OK;
	}

	@Implementation
	protected static String RecordFile_readString(long record) {
		RecordFile rf = rf(record);
		return rf == null || rf.record == null ? null : rf.record.body;
	}
}
