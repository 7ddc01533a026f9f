package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import android.app.Instrumentation;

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

/** Job 23: the fault codes behind the service factory, through ServiceInfoController. */
@RunWith(RobolectricTestRunner.class)
public class ProgressCallbackTest {
    @Test
    public void readTablesInfoClearAndResult() {
        DtcServiceModel.reset();
        MenuActivity menu = StartProgram.start();
        int[] code = ServiceDriver.run((MelnovoApplication) menu.getApplication(), new ServiceInfoController(), Engine.FAULT_CODES);
        Intent intent = ServiceDriver.started(menu, ProgressCallback.class);
        ActivityController<ProgressCallback> c = Robolectric.buildActivity(ProgressCallback.class, intent).setup();
        ProgressCallback pc = c.get();
        StartProgram.idleUntil(() -> pc.dtcListView.dtcItems.size() == 2);
        assertEquals("P0171", pc.dtcListView.dtcItems.get(1).title);

        pc.dtcListView.performItemClick(null, 1, 1);
        StartProgram.idleUntil(() -> DtcServiceModel.infoItem == 1 && pc.button.isEnabled());

        pc.onItemSelected(null, null, 1, 1);
        StartProgram.idleUntil(() -> pc.dtcListView.dtcItems.size() == 1);
        assertEquals("P0700", pc.dtcListView.dtcItems.get(0).title);

        pc.button.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartProgram.idleUntil(() -> pc.dtcListView.dtcItems.size() == 0);

        pc.onBackPressed();
        c.pause().stop().destroy();
        shadowOf(menu).receiveResult(intent, shadowOf(pc).getResultCode(), null);
        new Instrumentation().callActivityOnResume(menu);
        StartProgram.idleUntil(() -> code[0] != ServiceDriver.NONE);
        assertEquals(0, code[0]);
    }
}
