/*
 * Keeps one recorder per handle from createObject in a static map, and every call except
 * IsRecording and destroyObject needs a handle still in it. Recording takes the read-selected
 * LiveDataModel items. Each WriteBlockPointsFromServiceInfo call appends a block holding each
 * item's value and its read time counted from the first good sample, or -1. StopAnything writes
 * the body as text: the title, the item count, a tab-separated line per item, then one line of
 * time and value pairs per block. StartPlayback parses that text back, the seek and read calls
 * move the current block, and GetBlockPoints copies that block out.
 */
package com.melnovo.livedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native engine: LiveRecorder's recording and playback. A recording is a type-0
 * record of the report whose body (text) holds the recorded items and one block per read cycle
 * (one time and value per item, time -1 = no sample); playback reads that body back.
 */
@Implements(LiveRecorder.class)
public class ShadowLiveRecorder {
    static final class Item {
        String name, units;
        int precision, index;
        double min, max;
        boolean quantized, selected;
    }

    static final class Rec {
        long fs;
        int record = -1, cur = -1, start = -1;
        boolean recording, playing;
        String title;
        List<Item> items = new ArrayList<>();
        List<int[]> times = new ArrayList<>();
        List<double[]> values = new ArrayList<>();
    }

    static final Map<Long, Rec> recs = new HashMap<>();
    static long next = 0x5EC0000L;

    static Rec rec(long h) {
        return recs.get(h);
    }

    @Implementation
    protected static long createObject(long fs) {
        if (fs == 0)
            return 0;
        Rec r = new Rec();
        r.fs = fs;
        recs.put(++next, r);
        return next;
    }

    @Implementation
    protected static void destroyObject(long h) {
        recs.remove(h);
    }

    @Implementation
    protected static int StartRecordingFromServiceInfo(long h, long service, String title) {
        Rec r = rec(h);
        if (service != LiveDataModel.HANDLE)
            return -1;
        r.title = title;
        r.record = RecordBodies.create(r.fs, title);
        if (r.record < 0)
            return r.record;
        for (int i = 0; i < LiveDataModel.count(); i++) {
            if (!LiveDataModel.isReadSelected(i))
                continue;
            Item it = new Item();
            it.index = i;
            it.name = LiveDataModel.NAMES[i];
            it.units = LiveDataModel.UNITS[i];
            it.precision = LiveDataModel.PRECISION[i];
            it.min = LiveDataModel.MIN[i];
            it.max = LiveDataModel.MAX[i];
            it.quantized = (LiveDataModel.FLAGS[i] & 0x20) != 0;
            it.selected = true;
            r.items.add(it);
        }
        r.recording = true;
        return r.record;
    }

    @Implementation
    protected static boolean IsRecording(long h) {
        Rec r = rec(h);
        return r != null && r.recording;
    }

    /** One block: each recorded item's last read time (from the recording's start) and value. */
    @Implementation
    protected static int WriteBlockPointsFromServiceInfo(long h, long service) {
        Rec r = rec(h);
        int n = r.items.size();
        int[] t = new int[n];
        double[] v = new double[n];
        for (int i = 0; i < n; i++) {
            int k = r.items.get(i).index;
            boolean ok = LiveDataModel.getStatus(k) == 0;
            if (ok && r.start < 0)
                r.start = LiveDataModel.getReadTime(k);
            t[i] = ok ? LiveDataModel.getReadTime(k) - r.start : -1;
            v[i] = LiveDataModel.getValue(k);
        }
        r.times.add(t);
        r.values.add(v);
        return 0;
    }

    /** Stops the recording (playback false: its body is written) or the playback (ranges kept). */
    @Implementation
    protected static int StopAnything(long h, boolean playback) {
        Rec r = rec(h);
        if (!playback && r.recording) {
            r.recording = false;
            RecordBodies.write(r.fs, r.record, body(r, 0, Integer.MAX_VALUE));
        } else if (playback && r.playing) {
            r.playing = false;
            RecordBodies.write(r.fs, r.record, body(r, 0, Integer.MAX_VALUE));
        }
        return 0;
    }

    @Implementation
    protected static int StartPlayback(long h, int record) {
        Rec r = rec(h);
        String body = RecordBodies.read(r.fs, record);
        if (body == null)
            return -3;
        String[] lines = body.split("\n");
        r.record = record;
        r.title = lines[0];
        int n = Integer.parseInt(lines[1]);
        for (int i = 0; i < n; i++) {
            String[] f = lines[2 + i].split("\t", -1);
            Item it = new Item();
            it.name = f[0];
            it.units = f[1];
            it.precision = Integer.parseInt(f[2]);
            it.min = Double.parseDouble(f[3]);
            it.max = Double.parseDouble(f[4]);
            it.quantized = Boolean.parseBoolean(f[5]);
            it.selected = Boolean.parseBoolean(f[6]);
            it.index = Integer.parseInt(f[7]);
            r.items.add(it);
        }
        for (int l = 2 + n; l < lines.length; l++) {
            String[] f = lines[l].split("\t");
            int[] t = new int[n];
            double[] v = new double[n];
            for (int i = 0; i < n; i++) {
                t[i] = Integer.parseInt(f[2 * i]);
                v[i] = Double.parseDouble(f[2 * i + 1]);
            }
            r.times.add(t);
            r.values.add(v);
        }
        r.playing = true;
        r.cur = -1;
        return 0;
    }

    /** Title, items, then the blocks that start within [from, to], their times moved back by from. */
    static String body(Rec r, int from, int to) {
        StringBuilder b = new StringBuilder(r.title).append('\n').append(r.items.size()).append('\n');
        for (Item it : r.items)
            b.append(it.name).append('\t').append(it.units).append('\t').append(it.precision).append('\t')
                    .append(it.min).append('\t').append(it.max).append('\t').append(it.quantized).append('\t')
                    .append(it.selected).append('\t').append(it.index).append('\n');
        for (int k = 0; k < r.times.size(); k++) {
            int t0 = min(r, k);
            if (t0 < from || t0 > to)
                continue;
            for (int i = 0; i < r.items.size(); i++) {
                int t = r.times.get(k)[i];
                b.append(i > 0 ? "\t" : "").append(t < 0 ? -1 : t - from).append('\t').append(r.values.get(k)[i]);
            }
            b.append('\n');
        }
        return b.toString();
    }

    static int min(Rec r, int k) {
        int m = -1;
        for (int t : r.times.get(k))
            if (t >= 0 && (m < 0 || t < m))
                m = t;
        return m;
    }

    static int max(Rec r, int k) {
        int m = -1;
        for (int t : r.times.get(k))
            m = Math.max(m, t);
        return m;
    }

    @Implementation
    protected static int SaveSelection(long h, int from, int to) {
        Rec r = rec(h);
        String title = r.title + " [" + from + "-" + to + " ms]";
        int record = RecordBodies.create(r.fs, title);
        if (record < 0)
            return record;
        String body = body(r, from, to);
        RecordBodies.write(r.fs, record, title + body.substring(body.indexOf('\n')));
        return record;
    }

    @Implementation protected static int GetItemCount(long h) { return rec(h).items.size(); }
    @Implementation protected static String GetItemName(long h, int i) { return rec(h).items.get(i).name; }
    @Implementation protected static String GetItemUnits(long h, int i) { return rec(h).items.get(i).units; }
    @Implementation protected static int GetItemPrecision(long h, int i) { return rec(h).items.get(i).precision; }
    @Implementation protected static double GetItemMin(long h, int i) { return rec(h).items.get(i).min; }
    @Implementation protected static double GetItemMax(long h, int i) { return rec(h).items.get(i).max; }
    @Implementation protected static boolean IsItemQuantized(long h, int i) { return rec(h).items.get(i).quantized; }
    @Implementation protected static boolean GetItemSelected(long h, int i) { return rec(h).items.get(i).selected; }
    @Implementation protected static void SetItemSelected(long h, int i, boolean b) { rec(h).items.get(i).selected = b; }
    @Implementation protected static String GetRecordTitle(long h) { return rec(h).title; }

    @Implementation
    protected static void SetItemRange(long h, int i, double min, double max) {
        Item it = rec(h).items.get(i);
        it.min = min;
        it.max = max;
    }

    @Implementation
    protected static String GetItemTextValue(long h, int i, double value, int precision) {
        Item it = rec(h).items.get(i);
        if (it.quantized)
            return LiveDataModel.label(it.index, (int) value);
        return String.format(Locale.US, "%." + it.precision + "f", value);
    }

    @Implementation
    protected static int GetTotalTime(long h) {
        Rec r = rec(h);
        int total = 0;
        for (int k = 0; k < r.times.size(); k++)
            total = Math.max(total, max(r, k));
        return total;
    }

    @Implementation protected static int GetBlockCount(long h) { return rec(h).times.size(); }
    @Implementation protected static int GetBlockTimeRangeMin(long h) { Rec r = rec(h); return r.cur < 0 ? -1 : min(r, r.cur); }
    @Implementation protected static int GetBlockTimeRangeMax(long h) { Rec r = rec(h); return r.cur < 0 ? -1 : max(r, r.cur); }

    @Implementation
    protected static int SeekBlock(long h, int index, int direction) {
        Rec r = rec(h);
        if (index < 0 || index >= r.times.size())
            return -1;
        return r.cur = index;
    }

    /** Reads the last block that starts at or before the time (the first one if none does). */
    @Implementation
    protected static int SmartSeekAndReadBlockForBuffer(long h, int time) {
        Rec r = rec(h);
        if (r.times.isEmpty())
            return -1;
        int k = 0;
        while (k + 1 < r.times.size() && min(r, k + 1) <= time)
            k++;
        return r.cur = k;
    }

    @Implementation
    protected static int ReadBlock(long h) {
        Rec r = rec(h);
        if (r.cur + 1 >= r.times.size())
            return -2;
        return ++r.cur;
    }

    @Implementation
    protected static boolean GetBlockPoints(long h, int[] times, double[] values) {
        Rec r = rec(h);
        System.arraycopy(r.times.get(r.cur), 0, times, 0, times.length);
        System.arraycopy(r.values.get(r.cur), 0, values, 0, values.length);
        return true;
    }
}
