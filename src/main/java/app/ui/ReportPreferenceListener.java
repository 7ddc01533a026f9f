/*
 * Passes each shared-preference change, with its preferences object and key, straight to the
 * static Report handler and keeps no state.
 */
package app.ui;

import android.content.SharedPreferences;

import com.melnovo.report.Report;

/**
 * Forwards preference changes to the report
 */

public final class ReportPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        Report.onPreferenceChanged(preferences, key);
    }
}
