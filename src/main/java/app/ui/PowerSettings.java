/*
 * Caches power-saving and adapter preferences under this object's monitor. loadPreferences
 * refreshes the fields from SharedPreferences, and getBoolean, getInt and getLong return them by
 * numeric tag under the same lock, so a getter never sees an adapter group half-reloaded. Until
 * the first load the defaults hold: power saving on, Bluetooth not forced off, and timeouts of
 * 30000 and 180000.
 */
package app.ui;

import android.content.SharedPreferences;

public final class PowerSettings {
    private boolean powerSaveEnabled = true;
    private boolean turnOffBluetooth = false;
    private int sleepTimeoutInactive = 30000;
    private int sleepTimeoutActive = 180000;
    private int wifiConnMode = 0;
    private AdapterSettings adapterSettings = new AdapterSettings();

    /**
     * A null key reloads every group. Otherwise only the group that matches the key is reloaded,
     * and the result is true only if some group matched. For example, the SERIAL key reloads all
     * five adapter fields, while an unrelated key changes nothing and returns false.
     */
    public final boolean loadPreferences(SharedPreferences prefs, String key) {
        boolean result = false;
        synchronized(this) {
            if (key == null || "PREFERENCE_KEY_ADAPTER_WIRED_OR_WIRELESS".equals(key)
                    || "PREFERENCE_KEY_ADAPTER_SELECT_ADDRESS".equals(key)
                    || "PREFERENCE_KEY_ADAPTER_SELECT_SERIAL".equals(key)
                    || "PREFERENCE_KEY_ADAPTER_SELECT_PINCODE".equals(key)
                    || "PREFERENCE_KEY_ADAPTER_SELECT_DEVCAPS".equals(key)) {
                this.adapterSettings.address = prefs.getLong("PREFERENCE_KEY_ADAPTER_SELECT_ADDRESS", 0);
                this.adapterSettings.serial = prefs.getInt("PREFERENCE_KEY_ADAPTER_SELECT_SERIAL", 0);
                this.adapterSettings.pinCode = prefs.getInt("PREFERENCE_KEY_ADAPTER_SELECT_PINCODE", 0);
                this.adapterSettings.devCaps = prefs.getLong("PREFERENCE_KEY_ADAPTER_SELECT_DEVCAPS", 0);
                // Must follow the devcaps read, since kind is resolved from devCaps.
                this.adapterSettings.kind = AdapterSettings.resolveKind(SettingsActivity.readWiredOrWirelessMode(prefs), this.adapterSettings.devCaps);
                result = true;
            }
            if (key == null || "PREFERENCE_KEY_ADAPTER_WIFI_CONN_MODE".equals(key)) {
                this.wifiConnMode = SettingsActivity.readWifiConnMode(prefs);
                result = true;
            }
            if (key == null || "PREFERENCE_KEY_POWERSAVING_ALLWAYS_TURN_OFF_BTH".equals(key)) {
                this.turnOffBluetooth = prefs.getBoolean("PREFERENCE_KEY_POWERSAVING_ALLWAYS_TURN_OFF_BTH", this.turnOffBluetooth);
                result = true;
            }
            if (key == null || "PREFERENCE_KEY_POWERSAVING_IS_ENABLED".equals(key)) {
                this.powerSaveEnabled = prefs.getBoolean("PREFERENCE_KEY_POWERSAVING_IS_ENABLED", this.powerSaveEnabled);
                result = true;
            }
            if (key == null || "PREFERENCE_KEY_POWERSAVING_SLEEP_TIMEOUT_INACTIVE_STRING".equals(key)) {
                // A missing key keeps the current value, because it is passed in as the default
                // string. Text that does not parse, such as "abc", sets -1.
                String tmp = prefs.getString("PREFERENCE_KEY_POWERSAVING_SLEEP_TIMEOUT_INACTIVE_STRING", String.valueOf(this.sleepTimeoutInactive));
                try {
                    this.sleepTimeoutInactive = Integer.parseInt(tmp);
                } catch (NumberFormatException ex) {
                    this.sleepTimeoutInactive = -1;
                }
                result = true;
            }
            if (key == null || "PREFERENCE_KEY_POWERSAVING_SLEEP_TIMEOUT_ACTIVE_STRING".equals(key)) {
                String tmp = prefs.getString("PREFERENCE_KEY_POWERSAVING_SLEEP_TIMEOUT_ACTIVE_STRING", String.valueOf(this.sleepTimeoutActive));
                try {
                    this.sleepTimeoutActive = Integer.parseInt(tmp);
                } catch (NumberFormatException ex) {
                    this.sleepTimeoutActive = -1;
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Only tags 0 and 3 are valid here, and any other tag throws IllegalArgumentException.
     */
    public final boolean getBoolean(int tag) {
        synchronized(this) {
            switch (tag) {
            case 0:
                return this.powerSaveEnabled;
            case 3:
                return this.turnOffBluetooth;
            default:
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Valid tags are 1, 2, 7, 10, 11 and 12. Tag 10 returns the kind resolved at the last load.
     */
    public final int getInt(int tag) {
        synchronized(this) {
            switch (tag) {
            case 1:
                return this.sleepTimeoutInactive;
            case 2:
                return this.sleepTimeoutActive;
            case 7:
                return this.adapterSettings.serial;
            case 10:
                return this.adapterSettings.kind;
            case 11:
                return this.adapterSettings.pinCode;
            case 12:
                return this.wifiConnMode;
            default:
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Only tag 6, the adapter address, is valid.
     */
    public final long getLong(int tag) {
        synchronized(this) {
            switch (tag) {
            case 6:
                return this.adapterSettings.address;
            default:
                throw new IllegalArgumentException();
            }
        }
    }
}
