/*
 * TextView that shows a prefix, a row of round bullets and a suffix. setDtcFormatEntries stores
 * one LabeledValue per bullet. setDtc writes one placeholder digit per entry and covers each with
 * a CircleBulletSpan in that entry's colour, whose set argument comes from testing flags against
 * the entry's mask. With no entries the middle is a plain dash.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Spannable;
import android.util.AttributeSet;
import android.widget.TextView;

public final class DtcTextView extends TextView {
    private LabeledValue[] dtcFormatEntries;

    public DtcTextView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }

    public DtcTextView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public DtcTextView(Context ctx) {
        super(ctx);
    }

    /**
     * The redraw keeps spans already applied; new entries only show after the next setDtc.
     */
    public void setDtcFormatEntries(LabeledValue[] entries) {
        this.dtcFormatEntries = entries;
        invalidate();
    }

    public void setDtc(String prefix, int flags, String suffix) {
        StringBuffer buf = new StringBuffer();
        buf.append(prefix);
        if(this.dtcFormatEntries != null && this.dtcFormatEntries.length > 0) {
            // one placeholder character per format entry, later covered by a span
            buf.append(" ");
            for(int i = 0; i < this.dtcFormatEntries.length; i++) {
                buf.append("0");
            }
            buf.append(" ");
        }
        else {
            buf.append(" - ");
        }
        buf.append(suffix);
        String termString = buf.toString();
        // Clearing and then appending leaves the text as an editable buffer, so the Spannable cast
        // below holds.
        setText("");
        append(termString);
        if(this.dtcFormatEntries != null && this.dtcFormatEntries.length > 0) {
            Spannable termText = (Spannable)getText();
            // Example: prefix "P" and three entries give "P 000 " plus the suffix, with spans over
            // positions 2, 3 and 4.
            int startPos = prefix.length() + 1;
            int endPos = startPos;
            for(int i = 0; i < this.dtcFormatEntries.length; i++) {
                int mask = this.dtcFormatEntries[i].mask;
                int color = this.dtcFormatEntries[i].color;
                // Set when flags and mask share any bit; for example, flags 0b0101 and mask 0b0100
                // give true.
                boolean set = (flags & mask) != 0;
                CircleBulletSpan bulletSpan = new CircleBulletSpan(getTextSize(), color, set);
                termText.setSpan(bulletSpan, endPos, endPos + 1, 0);
                endPos++;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
