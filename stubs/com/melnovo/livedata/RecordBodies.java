package com.melnovo.livedata;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the native engine: the type-0 records that LiveRecorder's stand-in writes and reads
 * (create a record with a title, replace its body, read its body).
 */
public final class RecordBodies {
    static final Map<Integer, String> bodies = new HashMap<>();
    static int next;

    /** A new type-0 record of the report; returns its number or an error. */
    static int create(long fs, String title) {
        int record = ++next << 8;
        bodies.put(record, "");
        return record;
    }

    static void write(long fs, int record, String body) {
        bodies.put(record, body);
    }

    static String read(long fs, int record) {
        return bodies.get(record);
    }
}
