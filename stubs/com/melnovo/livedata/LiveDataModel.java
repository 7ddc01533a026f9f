package com.melnovo.livedata;

/**
 * Stands in for the native engine: the vehicle's live data service (ServiceInfo jniLiveData_* and
 * the shared jnihdr_* calls for its handle). Plain content: two groups of readable items whose
 * values change with every read, an enumerated item and two writable actuators.
 */
public final class LiveDataModel {
    /** The handle of the engine's live data leaf. */
    public static final long HANDLE = 0x5001L;
    public static final int ECU_ID = 0x7E0;
    public static final String[] NAMES = { "Engine", "Engine speed", "Coolant temperature", "Throttle position",
            "Electrical", "Battery voltage", "Fan state", "Idle speed target", "Fan control" };
    public static final String[] UNITS = { "", "rpm", "°C", "%", "", "V", "", "rpm", "" };
    public static final int[] PRECISION = { 0, 0, 1, 1, 0, 2, 0, 0, 0 };
    public static final double[] MUL = { 1, 1, 1, 1, 1, 1, 1, 25, 1 };
    public static final double[] MIN = { 0, 0, -40, 0, 0, 0, 0, 600, 0 };
    public static final double[] MAX = { 1, 8000, 150, 100, 1, 16, 2, 1200, 2 };
    /** 0x1 listed in presets, 0x2 readable, 0x4 actuator, 0x20 enumerated, 0x40 group header. */
    public static final int[] FLAGS = { 0x43, 0x3, 0x3, 0x3, 0x43, 0x3, 0x23, 0x6, 0x26 };
    static final String[] FAN = { "Off", "Low", "High" };

    static double[] value;
    static int[] status, readTime;
    static boolean[] readSelected, writeSelected;
    /** Values written to the actuators; NaN until written. */
    public static double[] target;
    public static int reads, writes, barCalls, returnControl = -1;
    public static boolean open, cancelled;

    static {
        reset();
    }

    public static void reset() {
        int n = NAMES.length;
        value = new double[n];
        status = new int[n];
        readTime = new int[n];
        readSelected = new boolean[n];
        writeSelected = new boolean[n];
        target = new double[n];
        java.util.Arrays.fill(status, 14);
        java.util.Arrays.fill(target, Double.NaN);
        reads = writes = barCalls = 0;
        returnControl = -1;
        open = cancelled = false;
    }

    public static int open() { open = true; cancelled = false; return 0; }
    public static void close() { open = false; }
    public static void cancel() { cancelled = true; }
    public static int count() { return NAMES.length; }

    /** One read cycle: every read-selected item gets a new value at a later time (100 ms apart). */
    public static synchronized int read() {
        if (cancelled)
            return 10;
        reads++;
        for (int i = 0; i < NAMES.length; i++) {
            if (!readSelected[i]) {
                status[i] = status[i] == 14 ? 14 : 32;
                continue;
            }
            double v;
            switch (i) {
                case 1: v = 800 + 40 * (reads % 10); break;
                case 2: v = 20 + 0.5 * reads; break;
                case 3: v = (reads * 7) % 100; break;
                case 5: v = 13.8 + 0.01 * (reads % 5); break;
                case 6: v = (reads / 5) % 3; break;
                default: v = Double.isNaN(target[i]) ? MIN[i] : target[i];
            }
            value[i] = Math.min(MAX[i], Math.max(MIN[i], v));
            status[i] = 0;
            readTime[i] = reads * 100;
        }
        return 0;
    }

    /** Writes the value of each write-selected actuator. */
    public static synchronized int write() {
        writes++;
        for (int i = 0; i < NAMES.length; i++)
            if (writeSelected[i] && (FLAGS[i] & 0x4) != 0)
                target[i] = value[i];
        return 0;
    }

    public static String text(int i, double v) {
        if ((FLAGS[i] & 0x20) != 0)
            return label(i, (int) v);
        return String.format(java.util.Locale.US, "%." + PRECISION[i] + "f", v);
    }

    public static String label(int i, int v) {
        return v >= 0 && v < FAN.length ? FAN[v] : Integer.toString(v);
    }

    public static String valueText(int i) { return text(i, value[i]); }
    public static double getValue(int i) { return value[i]; }
    public static void setValue(int i, double v) { value[i] = v; }
    public static int getStatus(int i) { return status[i]; }
    public static int getReadTime(int i) { return readTime[i]; }
    public static boolean isReadSelected(int i) { return readSelected[i]; }
    public static void setReadSelected(int i, boolean b) { readSelected[i] = b; }
    public static void resetReadSelection() { java.util.Arrays.fill(readSelected, false); }
    public static void setWriteSelected(int i, boolean b) { writeSelected[i] = b; }
    public static void resetWriteSelection() { java.util.Arrays.fill(writeSelected, false); }
}
