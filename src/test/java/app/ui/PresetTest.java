/*
 * Tests the preset screen of the live data service. A new preset is named through
 * PresetNameActivity, whose result returns to PresetActivity and becomes the current preset.
 * Ticking a group header fills it, and back saves it. A second PresetActivity built from the same
 * EDIT intent reloads the presets, showing they are stored. The last test writes the preset store
 * file itself and checks that load falls back to the single default preset.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.melnovo.R;
import com.melnovo.livedata.LiveDataModel;

import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Presets of the live data service: made, chosen, removed, kept per ECU. */
@RunWith(RobolectricTestRunner.class)
public class PresetTest {
    /**
     * Both screens in a test are built from this one intent, so they work on the same model
     * handle.
     */
    static final Intent EDIT = new Intent().putExtra("SERVICE_INFO_POINTER", LiveDataModel.HANDLE);

    @Test
    public void presetsAreMadeChosenRemovedAndKept() {
        PresetActivity a = Robolectric.buildActivity(PresetActivity.class, EDIT).setup().get();
        a.findViewById(R.id.new_preset_btn).performClick();
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        PresetNameActivity n = Robolectric.buildActivity(PresetNameActivity.class, ask).setup().get();
        EditText name = n.findViewById(R.id.text_preset_name);
        // The first name is refused: the name screen must stay open, and only "Engine" is then
        // saved.
        name.setText("ALL ITEMS");
        n.findViewById(R.id.btn_save_foggie_preset).performClick();
        assertFalse(n.isFinishing());
        name.setText("Engine");
        n.findViewById(R.id.btn_save_foggie_preset).performClick();
        // The name screen's result is delivered by hand; the new preset becomes index 1, after the
        // default at 0.
        shadowOf(a).receiveResult(ask, shadowOf(n).getResultCode(), shadowOf(n).getResultIntent());
        assertEquals(1, a.model.currentPreset);
        // The Engine group's header takes its three items into the preset.
        ((CheckBox) a.listAdapter.getView(0, null, a.findViewById(R.id.item_list))).setChecked(true);
        assertEquals(3, a.model.presets.get(1).size());
        a.onBackPressed();
        // -1 is Activity.RESULT_OK, the code the screen leaves when it is left by back.
        assertEquals(-1, shadowOf(a).getResultCode());

        // A fresh screen must reload both presets and keep the new title.
        PresetActivity b = Robolectric.buildActivity(PresetActivity.class, EDIT).setup().get();
        assertEquals(2, b.model.presets.size());
        assertEquals("Engine", b.model.presets.get(1).title);
        // With the default preset chosen, Remove must be disabled.
        b.presetSpinner.getOnItemSelectedListener().onItemSelected(null, null, 0, 0);
        assertFalse(b.findViewById(R.id.remove_preset_btn).isEnabled());
        b.findViewById(R.id.expand_collapse_btn).performClick();
        assertTrue(b.model.isCurrentComplete());
        b.presetSpinner.getOnItemSelectedListener().onItemSelected(null, null, 1, 1);
        // After Remove is confirmed, the main looper is idled so the removal posted by the dialog
        // runs before the count is checked.
        b.findViewById(R.id.remove_preset_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, b.model.presets.size());
    }

    @Test
    public void aStoredIndexPastThePresetsFallsBackToTheDefaultPreset() throws Exception {
        PresetActivity a = Robolectric.buildActivity(PresetActivity.class, EDIT).setup().get();
        // The store file is overwritten with zero ints, keyed by LiveDataModel.ECU_ID as the
        // screen names it.
        DataOutputStream out = new DataOutputStream(a.openFileOutput("preset_" + LiveDataModel.ECU_ID + ".dat", 0));
        for (int v : new int[35])
            out.writeInt(v);
        out.close();
        // An extra preset is added first, so the assertions show that load replaced the list
        // rather than leaving it as it was.
        a.model.presets.add(a.model.new Preset("x"));
        a.model.load(a);
        assertEquals(1, a.model.presets.size());
        assertEquals("All items", a.model.presets.get(0).title);
    }
}
