package com.melnovo.dtc;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.melnovo.report.RecordFileSystem;

import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the native engine: the body format of the fault-code and table-data records. A
 * body is one line per row of tab-separated, URL-encoded fields; the first row holds the title and
 * the description. The records live in the report's record file system (RecordFileSystem).
 */
public final class ServiceRecords {
    /** Creates a record of the type with the rows as its body; returns its number or an error. */
    public static int save(long fs, int type, String title, String description, List<Object[]> rows) {
        RecordFileSystem rfs = RecordFileSystem.of(fs);
        if (rfs == null)
            return RecordFileSystem.ERR_NOT_OPEN;
        StringBuilder body = new StringBuilder(line(new Object[] { title, description }));
        for (Object[] row : rows)
            body.append(line(row));
        return rfs.create(type, title, description, body.toString());
    }

    /** The rows of a record's body (title and description first), or null if it can't be read. */
    public static List<String[]> load(long fs, int record) {
        RecordFileSystem rfs = RecordFileSystem.of(fs);
        RecordFileSystem.Record r = rfs == null ? null : rfs.get(record);
        if (r == null || r.body == null)
            return null;
        String body = r.body;
        List<String[]> rows = new ArrayList<>();
        for (String l : body.split("\n", -1)) {
            if (l.isEmpty())
                continue;
            String[] f = l.split("\t", -1);
            for (int i = 0; i < f.length; i++)
                f[i] = f[i].equals("\u0000") ? null : URLDecoder.decode(f[i], StandardCharsets.UTF_8);
            rows.add(f);
        }
        return rows;
    }

    /** Calls one of the record file's private nativeCb_ methods (int, boolean and String arguments). */
    @SuppressWarnings("unchecked")
    public static <T> T call(Object real, String name, Object... args) {
        ReflectionHelpers.ClassParameter<?>[] p = new ReflectionHelpers.ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            Class<?> c = args[i] instanceof Integer ? int.class : args[i] instanceof Boolean ? boolean.class : String.class;
            p[i] = ReflectionHelpers.ClassParameter.from((Class<Object>) c, args[i]);
        }
        return ReflectionHelpers.callInstanceMethod(real, name, p);
    }

    static String line(Object[] fields) {
        StringBuilder b = new StringBuilder();
        for (Object f : fields) {
            if (b.length() > 0)
                b.append('\t');
            b.append(f == null ? "\u0000" : URLEncoder.encode(String.valueOf(f), StandardCharsets.UTF_8));
        }
        return b.append('\n').toString();
    }
}
