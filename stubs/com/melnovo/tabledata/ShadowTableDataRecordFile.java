package com.melnovo.tabledata;

import com.melnovo.dtc.ServiceRecords;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands in for the native engine: TableDataRecordFile's load and save, which write and read a
 * type-2 record through the Java callbacks that TableDataRecordFile declares.
 */
@Implements(TableDataRecordFile.class)
public class ShadowTableDataRecordFile {
    @RealObject TableDataRecordFile real;

    <T> T call(String name, Object... args) {
        return ServiceRecords.call(real, name, args);
    }

    @Implementation
    protected int save(long fs, String title, String description, int columnCount, int rowCount) {
        List<Object[]> rows = new ArrayList<>();
        rows.add(new Object[] { columnCount, rowCount });
        for (int r = 0; r < rowCount; r++) {
            boolean header = call("nativeCb_isRowHeader", r);
            for (int c = 0; c < columnCount; c++)
                rows.add(new Object[] { header, call("nativeCb_getItemText", r, c),
                        call("nativeCb_getItemColor", r, c), call("nativeCb_getItemTextColor", r, c) });
        }
        return ServiceRecords.save(fs, 2, title, description, rows);
    }

    @Implementation
    protected int load(long fs, int record, boolean extended) {
        List<String[]> rows = ServiceRecords.load(fs, record);
        if (rows == null)
            return -3;
        int columns = Integer.parseInt(rows.get(1)[0]), count = Integer.parseInt(rows.get(1)[1]);
        call("nativeCb_setHeader", rows.get(0)[0], columns, count);
        for (int r = 0; r < count; r++)
            for (int c = 0; c < columns; c++) {
                String[] f = rows.get(2 + r * columns + c);
                call("nativeCb_setItem", r, c, Boolean.parseBoolean(f[0]), f[1], Integer.parseInt(f[2]),
                        Integer.parseInt(f[3]));
            }
        return 0;
    }
}
