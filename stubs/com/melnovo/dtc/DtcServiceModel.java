package com.melnovo.dtc;

import com.melnovo.LcString;
import com.melnovo.stub.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the native engine: the vehicle's fault-code service (ServiceInfo jniDtc_* and the
 * shared jnihdr_* calls for its handle). Plain content: format entries, two tables of codes with
 * descriptions, flags and info; clear (write) empties the selected table.
 */
public final class DtcServiceModel {
    public static final long HANDLE = Engine.FAULT_CODES;
    /** Names, colours (0x00BBGGRR as the engine gives them) and masks of the format entries. */
    static final String[] FORMAT_NAMES = { "Confirmed", "Pending", "MIL on" };
    static final int[] FORMAT_COLORS = { 0x0000FF, 0x00C0FF, 0xFF0000 };
    static final int[] FORMAT_MASKS = { 0x08, 0x04, 0x80 };
    static final String[] TABLES = { "Engine", "Transmission" };

    static final class Code {
        final String code, description;
        final int flags;

        Code(String code, String description, int flags) {
            this.code = code;
            this.description = description;
            this.flags = flags;
        }
    }

    static List<List<Code>> tables;
    static int selected;
    /** Item whose info was shown last, and its user parameter; -1 none. */
    public static int infoItem = -1;
    public static long infoParam;

    static {
        reset();
    }

    /** Puts the codes back, as a fresh vehicle would report them. */
    public static void reset() {
        tables = new ArrayList<>();
        tables.add(new ArrayList<>(Arrays.asList(
                new Code("P0301", "Cylinder 1 misfire detected", 0x88),
                new Code("P0171", "System too lean (bank 1)", 0x04))));
        tables.add(new ArrayList<>(Arrays.asList(
                new Code("P0700", "Transmission control system malfunction", 0x08))));
        selected = 0;
        infoItem = -1;
    }

    static List<Code> codes() {
        return tables.get(selected);
    }

    public static String getName() { return "Fault codes"; }
    public static int open() { return 0; }
    public static int read() { return 0; }
    /** Clearing the codes of the selected table. */
    public static int write() {
        codes().clear();
        return 0;
    }
    public static int getReadInterval() { return 300; }
    public static int getFormatEntryCount() { return FORMAT_NAMES.length; }
    public static int getFormatEntryColor(int i) { return FORMAT_COLORS[i]; }
    public static LcString getFormatEntryName(int i) { return new LcString(FORMAT_NAMES[i]); }
    public static int getFormatEntryMask(int i) { return FORMAT_MASKS[i]; }
    public static int getItemCount() { return codes().size(); }
    public static String getItemCodeString(int i) { return codes().get(i).code; }
    public static int getItemCodeDword(int i) { return Integer.parseInt(codes().get(i).code.substring(1), 16); }
    public static LcString getItemDescription(int i) { return new LcString(codes().get(i).description); }
    public static int getItemFlags(int i) { return codes().get(i).flags; }
    public static long getItemUserParam(int i) { return 0x100 + i; }
    public static boolean hasInfo() { return true; }
    /** The engine shows a code's info in its message box. */
    public static int showInfo(int i, int proc, long param) {
        infoItem = i;
        infoParam = param;
        Engine.message(getItemCodeString(i) + ": " + codes().get(i).description + ". Check the ignition and the injectors.");
        return 0;
    }
    public static boolean doNotShowClearWarning() { return false; }
    public static String getTableName(int i) { return TABLES[i]; }
    public static int getTableCount() { return TABLES.length; }
    public static void selectTable(int i) { selected = i; }
    public static int getTableSelected() { return selected; }
}
