/*
 * Drives the fault-code screen the way the engine's service opens it. open resets DtcServiceModel,
 * starts the program's menu and runs the FAULT_CODES service through ServiceDriver on the native
 * thread. It then waits for the started intent and builds ProgressCallback from it, and waits
 * until two codes are listed. The static menu, code and intent fields carry this state from open
 * to the test, which at the end closes the screen and waits for the service's result code.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.Window;
import android.widget.PopupMenu;


import com.melnovo.MelnovoApplication;
import com.melnovo.MenuActivity;
import com.melnovo.StartProgram;
import com.melnovo.dtc.DtcServiceModel;
import com.melnovo.stub.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The fault codes behind the service factory, through ServiceInfoController. */
@RunWith(RobolectricTestRunner.class)
public class ProgressCallbackTest {
    static MenuActivity menu;
    static int[] code;
    static Intent intent;

    /** The fault-code screen as the engine's service starts it, once it has read the codes. */
    static ActivityController<ProgressCallback> open() {
        DtcServiceModel.reset();
        menu = StartProgram.start();
        // run returns at once; code[0] stays ServiceDriver.NONE until the service on the native
        // thread finishes.
        code = ServiceDriver.run((MelnovoApplication) menu.getApplication(), new ServiceInfoController(), Engine.FAULT_CODES);
        intent = ServiceDriver.started(menu, ProgressCallback.class);
        ActivityController<ProgressCallback> c = Robolectric.buildActivity(ProgressCallback.class, intent).setup();
        // The codes load off the UI thread, so the test waits for both before looking at them.
        StartProgram.idleUntil(() -> c.get().dtcListView.dtcItems.size() == 2);
        return c;
    }

    @Test
    public void readTablesInfoClearAndResult() {
        ActivityController<ProgressCallback> c = open();
        ProgressCallback pc = c.get();
        // The options menu, with its Save to report, is shown.
        Menu options = new PopupMenu(pc, null).getMenu();
        // Both calls must return true for the options panel to show; && skips onPreparePanel when
        // creation fails.
        assertTrue(pc.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, options) && pc.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, options));
        assertEquals("P0171", pc.dtcListView.dtcItems.get(1).title);
        // The colour is written through the shared preferences, and the list is expected to pick
        // it up without any other call.
        PreferenceManager.getDefaultSharedPreferences(pc).edit().putInt("PREFERENCE_KEY_DTC_WINDOW_BK_COLOR", 0xFF123456).commit();
        assertEquals(0xFF123456, pc.dtcListView.bkColor);

        // Tapping row 1 opens a dialog. Confirming it should make the service request info with
        // parameter 0x101, and the test waits for the button to be enabled again.
        pc.dtcListView.performItemClick(null, 1, 1);
        StartProgram.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartProgram.idleUntil(() -> pc.button.isEnabled());
        assertEquals(0x101, DtcServiceModel.infoParam);

        // Choosing entry 1 of the table selector reloads the list, which is expected to hold only
        // P0700.
        pc.onItemSelected(null, null, 1, 1);
        StartProgram.idleUntil(() -> pc.dtcListView.dtcItems.size() == 1);
        assertEquals("P0700", pc.dtcListView.dtcItems.get(0).title);

        // The button's confirmation is expected to clear the codes, so the test waits for an empty
        // list.
        pc.button.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartProgram.idleUntil(() -> pc.dtcListView.dtcItems.size() == 0);

        pc.onBackPressed();
        // The screen is closed as Android would close it, and the service is expected to end with
        // code 0.
        ServiceDriver.close(c, menu, intent);
        StartProgram.idleUntil(() -> code[0] != ServiceDriver.NONE);
        assertEquals(0, code[0]);
    }
}
