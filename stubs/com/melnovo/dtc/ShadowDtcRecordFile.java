/*
 * Saves a type-1 record built from DtcRecordFile's nativeCb_ getters through ServiceRecords. Load
 * replays the record's rows (header, then format entries, then codes) through the nativeCb_
 * setters, or returns -3 when the record can't be read.
 */
package com.melnovo.dtc;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands in for the native engine: DtcRecordFile's load and save, which write and read a type-1
 * record through the Java callbacks that DtcRecordFile declares.
 */
@Implements(DtcRecordFile.class)
public class ShadowDtcRecordFile {
    @RealObject DtcRecordFile real;

    <T> T call(String name, Object... args) {
        return ServiceRecords.call(real, name, args);
    }

    @Implementation
    protected int save(long fs, String title, String description, int formatCount, int itemCount) {
        List<Object[]> rows = new ArrayList<>();
        rows.add(new Object[] { formatCount, itemCount });
        for (int i = 0; i < formatCount; i++)
            rows.add(new Object[] { call("nativeCb_getDtcFormatEntryName", i),
                    call("nativeCb_getDtcFormatEntryColor", i), call("nativeCb_getDtcFormatEntryMask", i) });
        for (int i = 0; i < itemCount; i++)
            rows.add(new Object[] { call("nativeCb_getDtcItemCode", i), call("nativeCb_getDtcItemDescription", i),
                    call("nativeCb_getDtcItemFlags", i) });
        return ServiceRecords.save(fs, 1, title, description, rows);
    }

    @Implementation
    protected int load(long fs, int record, boolean extended) {
        List<String[]> rows = ServiceRecords.load(fs, record);
        if (rows == null)
            return -3;
        int formats = Integer.parseInt(rows.get(1)[0]), items = Integer.parseInt(rows.get(1)[1]);
        call("nativeCb_setHeader", rows.get(0)[0], rows.get(0)[1], formats, items);
        for (int i = 0; i < formats; i++) {
            String[] f = rows.get(2 + i);
            call("nativeCb_setDtcFormatEntry", i, f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]));
        }
        for (int i = 0; i < items; i++) {
            String[] f = rows.get(2 + formats + i);
            call("nativeCb_setDtcItem", i, f[0], f[1], Integer.parseInt(f[2]));
        }
        return 0;
    }
}
