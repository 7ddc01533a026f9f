/*
 * Builds a DtcTextView with three format entries and checks its text and the CircleBulletSpan on
 * each bullet character, reading each bullet drawable's private fields by reflection.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.text.Spanned;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** One bullet per format entry, filled when the code's flags share a bit with the entry's mask. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DtcBulletTest {
    @Test
    public void bulletPerFormatFilledByMask() {
        DtcTextView tv = new DtcTextView(RuntimeEnvironment.getApplication());
        LabeledValue[] formats = { new LabeledValue(), new LabeledValue(), new LabeledValue() };
        // Against flags 0x88: 0x88 & 0x08 = 0x08, 0x88 & 0x04 = 0, 0x88 & 0x80 = 0x80, so the
        // bullets are expected filled, empty, filled.
        int[] masks = { 0x08, 0x04, 0x80 };
        for (int i = 0; i < 3; i++) {
            formats[i].mask = masks[i];
            // Opaque colours whose low bits hold the entry index, so each span's colour shows
            // which entry it came from.
            formats[i].color = 0xFF000000 | i;
        }
        tv.setDtcFormatEntries(formats);
        tv.setDtc("P0301", 0x88, "Misfire");
        // Each bullet is one "0" character between the code and the text, one per entry in order.
        assertEquals("P0301 000 Misfire", tv.getText().toString());
        Spanned text = (Spanned) tv.getText();
        CircleBulletSpan[] spans = text.getSpans(0, text.length(), CircleBulletSpan.class);
        boolean[] filled = new boolean[3];
        for (CircleBulletSpan s : spans) {
            // "P0301 " is six characters long, so a span starting at 6, 7 or 8 maps to entry 0, 1
            // or 2.
            int i = text.getSpanStart(s) - 6;
            filled[i] = ReflectionHelpers.getField(s.getDrawable(), "filled");
            assertEquals(0xFF000000 | i, (int) ReflectionHelpers.getField(s.getDrawable(), "color"));
        }
        assertArrayEquals(new boolean[] { true, false, true }, filled);
    }
}
