package com.melnovo.tabledata;

import com.melnovo.LcString;
import com.melnovo.stub.Engine;

/**
 * Stands in for the native engine: the vehicle's table data service (ServiceInfo jniTableData_*,
 * the action buttons and the shared jnihdr_* calls for its handle). Plain content: two columns,
 * header rows, values that change between reads, a cell that keeps its value (status 32) every
 * other read, one without a value (status 14), writable cells, two actions and a commit.
 */
public final class TableServiceModel {
    public static final long HANDLE = Engine.TABLE_DATA;
    static final String[] NAMES = { "Engine", "Engine speed", "Coolant temperature", "Oil pressure",
            "Adjustments", "Idle speed", "Fan mode" };
    static final boolean[] HEADER = { true, false, false, false, true, false, false };
    static final String[] ACTIONS = { "Reset adaptations", "Fan test" };

    /** Reads so far; values written by the user and committed; what actions and commits did. */
    public static int reads;
    public static String idle, fan, committedIdle, committedFan;
    public static int actionsRun, commits;
    /** The update interval in ms (negative: read once). */
    public static int interval;

    static {
        reset();
    }

    public static void reset() {
        reads = 0;
        idle = committedIdle = "750";
        fan = committedFan = "Auto";
        actionsRun = commits = 0;
        interval = 300;
    }

    public static String getName() { return "Table data"; }
    /** Opening the service starts a new read sequence: its first read reports every cell. */
    public static int open() {
        reads = 0;
        return 0;
    }
    public static int read() {
        reads++;
        return 0;
    }
    public static int write() { return 0; }
    public static int getRowCount() { return NAMES.length; }
    public static int getColCount() { return 2; }
    public static int getUpdateInterval() { return interval; }
    public static boolean isHeader(int row) { return HEADER[row]; }

    public static LcString getItemText(int row, int col) {
        if (col == 0)
            return new LcString(NAMES[row]);
        switch (row) {
            case 1: return new LcString((800 + 10 * reads) + " rpm");
            case 2: return new LcString((70 + reads) + " C");
            case 5: return new LcString(idle);
            case 6: return new LcString(fan);
            default: return new LcString("");
        }
    }

    /** 0 ok; coolant keeps its value (32) on even reads; oil pressure has none (14). */
    public static int getItemReadStatus(int row, int col) {
        if (col == 1 && row == 2 && reads % 2 == 0)
            return 32;
        if (col == 1 && row == 3)
            return 14;
        return 0;
    }

    public static boolean isWriteable(int row, int col) { return col == 1 && row >= 5; }
    public static int getItemTextColor(int row, int col) { return col == 1 ? 0x800000 : 0x202020; }
    public static int getItemBkColor(int row, int col) { return 0xFFFFFF; }

    public static int getActionButtonCount() { return ACTIONS.length; }
    public static LcString getActionButtonCaption(int i) { return new LcString(ACTIONS[i]); }
    public static boolean getActionButtonUpdateTable(int i) { return i == 0; }
    public static int getActionButtonId(int i) { return 1000 + i; }

    /** Action 0 resets the adaptations (the idle speed back to 750). */
    public static int callActionProc(int i) {
        if (i < 0 || i >= ACTIONS.length)
            return -1;
        actionsRun++;
        if (i == 0)
            idle = committedIdle = "750";
        return 0;
    }

    /**
     * A change of a writable row: the engine asks for the new value through the name/value box
     * and takes the entered text when OK was pressed.
     */
    public static int callWantChangeItem(int row) {
        if (!isWriteable(row, 1))
            return -1;
        int result = Engine.app.nativeCb_nameValueBox(1, Engine.text(NAMES[row]), Engine.text("OK"), 16, 0, 0, 0, 0,
                0, getItemText(row, 1).mLang[0], 0, HANDLE, row, 0);
        if (result == 0 && row == 5)
            idle = Engine.lastText;
        else if (result == 0)
            fan = Engine.lastText;
        return result;
    }

    public static boolean hasCommitChangesProc() { return true; }

    public static int callCommitChanges() {
        commits++;
        committedIdle = idle;
        committedFan = fan;
        return 0;
    }
}
