/*
 * Custom view that shows a recording timer as white centered text on a red box. setTimeMs stores
 * the time and requests a redraw, and onDraw formats it as minutes, seconds and milliseconds.
 * onMeasure sizes the view from a sample string plus padding, and onSizeChanged keeps the full and
 * padded rectangles that onDraw uses.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

public final class RecordTimerView extends View {
    /**
     * Canvas drawing
     */
    private final String sampleText = "REC 00:00:000";
    private Rect textBounds;
    private TextPaint textPaint;
    private Rect viewBounds;
    private Rect contentBounds;
    private Paint redPaint;

    private int timeMs;

    public RecordTimerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        textBounds = new Rect();
        textPaint = new TextPaint();
        viewBounds = new Rect();
        contentBounds = new Rect();
        redPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(UiUtils.ptToPx(context, 8.0f));
        textPaint.setTextAlign(Paint.Align.CENTER);

        // The 3dp padding on every side keeps the text off the red edges and enters both measuring
        // and contentBounds.
        int padding = UiUtils.dipToPx(context, 3.0f);
        setPadding(padding, padding, padding, padding);
    }

    public RecordTimerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordTimerView(Context context) {
        this(context, null, 0);
    }

    /**
     * Skips the redraw when the time is unchanged.
     */
    public final void setTimeMs(int time) {
        if (timeMs == time)
            return;

        timeMs = time;
        invalidate();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        redPaint.setColor(Color.RED);
        canvas.drawRect(viewBounds, redPaint);

        int milliseconds = timeMs;

        // For 125432 ms: minutes 2, seconds 125 % 60 = 5, milliseconds 432, drawn as REC
        // 02:05:432. More than 99 minutes adds a third minute digit.
        int minutes = milliseconds / (60 * 1000);
        int seconds = (milliseconds / 1000) % 60;
        milliseconds %= 1000;
        String txt = String.format("REC %02d:%02d:%03d", minutes, seconds, milliseconds);
        // Ascent is negative and descent positive, so subtracting half their sum from the center
        // moves the baseline down until the glyphs sit vertically centered.
        canvas.drawText(txt, contentBounds.left + contentBounds.width()/2, contentBounds.top + contentBounds.height()/2 - (textPaint.descent() + textPaint.ascent()) / 2.0f, textPaint);
    }

    @Override
    protected final void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);

        viewBounds.set(0, 0, width, height);
        contentBounds.set(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        // getTextBounds overwrites textBounds, so repeated measure passes do not compound the
        // inset below.
        textPaint.getTextBounds(sampleText, 0, sampleText.length(), textBounds);

        // Negative insets grow the rect: each side moves out by the padding sum, so 3dp padding
        // adds 12dp to both width and height.
        textBounds.inset(-(getPaddingLeft() + getPaddingRight()), -(getPaddingTop() + getPaddingBottom()));

        int width;
        // UNSPECIFIED and AT_MOST take the text size, capped by the given limit for AT_MOST;
        // EXACTLY uses the given size as is.
        if (widthSpecMode == MeasureSpec.UNSPECIFIED || widthSpecMode == MeasureSpec.AT_MOST) {
            width = textBounds.width();
            if (widthSpecMode == MeasureSpec.AT_MOST)
                width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
        }
        else
            width = MeasureSpec.getSize(widthMeasureSpec);

        int height;
        if (heightSpecMode == MeasureSpec.UNSPECIFIED || heightSpecMode == MeasureSpec.AT_MOST) {
            height = textBounds.height();
            if (heightSpecMode == MeasureSpec.AT_MOST)
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        else
            height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);
    }
}
