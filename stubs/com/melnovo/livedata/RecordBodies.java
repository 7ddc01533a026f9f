package com.melnovo.livedata;

import com.melnovo.report.RecordFileSystem;

/**
 * Stands in for the native engine: the type-0 records that LiveRecorder's stand-in writes and reads
 * (create a record with a title, replace its body, read its body), in the report's record file
 * system.
 */
public final class RecordBodies {
    /** A new type-0 record of the report; returns its number or an error. */
    static int create(long fs, String title) {
        RecordFileSystem files = RecordFileSystem.of(fs);
        return files == null ? RecordFileSystem.ERR_FAILED : files.create(0, title, "", "");
    }

    static void write(long fs, int record, String body) {
        RecordFileSystem files = RecordFileSystem.of(fs);
        RecordFileSystem.Record r = files == null ? null : files.get(record);
        if (r != null) {
            r.body = body;
            files.write(r);
        }
    }

    static String read(long fs, int record) {
        RecordFileSystem files = RecordFileSystem.of(fs);
        RecordFileSystem.Record r = files == null ? null : files.get(record);
        return r == null ? null : r.body;
    }
}
