package com.melnovo.report;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Stands in for the native engine: the record file system of reports, one real .sm2 file holding
 * numbered records (low byte = type: 0 live data, 1 fault codes, 2 table data, 255 note), each with
 * its creation time (FILETIME), title, description and body. Results use ReportUtils' codes.
 *
 * <p>Other stand-ins reach the mounted file system with {@code RecordFileSystem.of(Report.getFsHandle())}
 * and use {@link #create}, {@link #get} and {@link #write}.
 */
public final class RecordFileSystem {

	public static final int OK = 0, ERR_FAILED = -1, ERR_NOT_FOUND = -2, ERR_ARGUMENT = -3,
			ERR_DAMAGED = -6, ERR_EXISTS = -8, ERR_NOT_OPEN = -9, ERR_WRITE = -11;
	private static final int MAGIC = 0x534d3252;

	public static final class Record {
		public final int number;
		public final long createTime;
		public String title, description, body;

		Record(int number, long createTime) {
			this.number = number;
			this.createTime = createTime;
		}

		Record copy() {
			Record r = new Record(number, createTime);
			r.title = title;
			r.description = description;
			r.body = body;
			return r;
		}

		public int type() {
			return number & 0xFF;
		}
	}

	private static long lastHandle;
	private static final HashMap<Long, Object> handles = new HashMap<Long, Object>();

	private File file;
	private int nextSequence = 1;
	private final TreeMap<Integer, Record> records = new TreeMap<Integer, Record>();

	/** The mounted file system behind a handle of CreateFsObject, or null. */
	public static synchronized RecordFileSystem of(long handle) {
		Object o = handles.get(handle);
		return o instanceof RecordFileSystem && ((RecordFileSystem)o).file != null ? (RecordFileSystem)o : null;
	}

	static synchronized long put(Object o) {
		handles.put(++lastHandle, o);
		return lastHandle;
	}

	static synchronized Object get(long handle) {
		return handles.get(handle);
	}

	static synchronized void remove(long handle) {
		handles.remove(handle);
	}

	/** Milliseconds since 1970 as FILETIME, 100 ns units since 1601. */
	public static long fileTime(long millis) {
		return millis * 10000 + 116444736000000000L;
	}

	/** flags: 0 open, 1 open or create, 2 create new. */
	synchronized int mount(String path, int flags) {
		if (path == null || file != null) return ERR_ARGUMENT;
		File f = new File(path);
		records.clear();
		nextSequence = 1;
		if (f.isFile()) {
			if (flags == 2) return ERR_EXISTS;
			try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
				if (in.readInt() != MAGIC) return ERR_DAMAGED;
				nextSequence = in.readInt();
				for (int n = in.readInt(); n > 0; n--) {
					Record r = new Record(in.readInt(), in.readLong());
					r.title = readString(in);
					r.description = readString(in);
					r.body = readString(in);
					records.put(r.number, r);
				}
			} catch (IOException e) {
				records.clear();
				return ERR_DAMAGED;
			}
			file = f;
			return OK;
		}
		if (flags == 0) return ERR_NOT_FOUND;
		file = f;
		int res = save();
		if (res != OK) file = null;
		return res;
	}

	synchronized int unmount() {
		if (file == null) return ERR_NOT_OPEN;
		int res = save();
		file = null;
		records.clear();
		return res;
	}

	/** Record numbers in ascending order. */
	public synchronized ArrayList<Integer> numbers() {
		return new ArrayList<Integer>(records.keySet());
	}

	/** A new record of the type, dated now; returns its number, or a negative code. */
	public synchronized int create(int type, String title, String description, String body) {
		if (file == null) return ERR_NOT_OPEN;
		Record r = new Record((nextSequence++ << 8) | (type & 0xFF), fileTime(System.currentTimeMillis()));
		r.title = title;
		r.description = description;
		r.body = body;
		records.put(r.number, r);
		int res = save();
		return res == OK ? r.number : res;
	}

	/** A copy of the record, or null; {@link #write} stores the changes. */
	public synchronized Record get(int number) {
		Record r = records.get(number);
		return r == null ? null : r.copy();
	}

	public synchronized int write(Record r) {
		if (file == null) return ERR_NOT_OPEN;
		records.put(r.number, r.copy());
		return save();
	}

	public synchronized int delete(int number) {
		if (records.remove(number) == null) return ERR_NOT_FOUND;
		return save();
	}

	private int save() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(MAGIC);
			out.writeInt(nextSequence);
			out.writeInt(records.size());
			for (Record r : records.values()) {
				out.writeInt(r.number);
				out.writeLong(r.createTime);
				writeString(out, r.title);
				writeString(out, r.description);
				writeString(out, r.body);
			}
			try (FileOutputStream f = new FileOutputStream(file)) {
				bytes.writeTo(f);
			}
			return OK;
		} catch (IOException e) {
			return ERR_WRITE;
		}
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		if (s == null) {
			out.writeInt(-1);
			return;
		}
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
	}

	private static String readString(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0) return null;
		byte[] b = new byte[n];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}
}
