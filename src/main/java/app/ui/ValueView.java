/*
 * Custom view that draws a value in large bold right-aligned text over a smaller units line, on a
 * black frame inside the padding. The value color switches between green when live and red when
 * frozen. onMeasure and onSizeChanged derive the preferred size and the two text rectangles from
 * the paints' line heights, and the setters redraw or relayout only when something changes.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

public final class ValueView extends View {
    private String value, units;
    private Paint valuePaint, unitPaint, framePaint;
    private RectF frameRect, valueRect, unitRect;
    private int frozenColor, liveColor, currentColor;

    public ValueView(Context context) {
        super(context);

        value = "";
        units = "";

        valuePaint = new Paint();
        unitPaint = new Paint();
        framePaint = new Paint();
        frameRect = new RectF();
        valueRect = new RectF();
        unitRect = new RectF();
        frozenColor = Color.RED;
        liveColor = Color.GREEN;
        currentColor = liveColor;

        valuePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // Converts 9 points to pixels at 160 dpi times density, rounded: density 2.0 gives 9 * 320
        // / 72 = 40 px.
        valuePaint.setTextSize((int)(9.0f * (160.0f * getContext().getResources().getDisplayMetrics().density) / 72.0f + 0.5f));
        valuePaint.setTextAlign(Paint.Align.RIGHT);
        valuePaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        unitPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // Units are always half the value size; setTextSizePx keeps this ratio.
        unitPaint.setTextSize(valuePaint.getTextSize() * 0.5f);
        unitPaint.setColor(Color.GREEN);
        unitPaint.setTextAlign(Paint.Align.RIGHT);
        framePaint.setColor(Color.BLACK);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        canvas.drawRect(frameRect, framePaint);

        valuePaint.setColor(currentColor);
        // Text is right-aligned at each rect's right edge, with the baseline raised by the font's
        // bottom so descenders stay inside the rect.
        canvas.drawText(value, valueRect.right, valueRect.bottom - valuePaint.getFontMetrics().bottom, valuePaint);
        canvas.drawText(units, unitRect.right, unitRect.bottom - unitPaint.getFontMetrics().bottom, unitPaint);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);

        if (widthSpecMode == MeasureSpec.UNSPECIFIED || widthSpecMode == MeasureSpec.AT_MOST) {
            // Width fits the larger of two sample strings, both measured with the larger value
            // paint, plus padding and one space.
            float valueWidth = valuePaint.measureText("00000000");
            float unitWidth = valuePaint.measureText("ob/min");
            width = (int)Math.ceil(Math.max(valueWidth, unitWidth) + getPaddingLeft() + getPaddingRight() + valuePaint.measureText(" "));
            if (widthSpecMode == MeasureSpec.AT_MOST)
                width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
        } else
            width = MeasureSpec.getSize(widthMeasureSpec);

        int height = 0;
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        if (heightSpecMode == MeasureSpec.UNSPECIFIED || heightSpecMode == MeasureSpec.AT_MOST) {
            float spaceWidth = valuePaint.measureText(" ");
            // getFontMetricsInt(null) returns each paint's line spacing; the height is both lines
            // plus padding plus the width of one space.
            height = (int)Math.ceil(valuePaint.getFontMetricsInt(null) + unitPaint.getFontMetricsInt(null) + getPaddingTop() + getPaddingBottom() + spaceWidth);
            if (heightSpecMode == MeasureSpec.AT_MOST)
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        } else
            height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        frameRect.left = getPaddingLeft();
        frameRect.top = getPaddingTop();
        frameRect.right = w - getPaddingRight();
        frameRect.bottom = h - getPaddingBottom();
        // Half a space on each side becomes the inner margin between frame and text.
        float spaceWidth = valuePaint.measureText(" ") / 2.0f;
        valueRect.set(frameRect.left + spaceWidth, frameRect.top + spaceWidth, frameRect.right - spaceWidth, frameRect.top + valuePaint.getFontMetricsInt(null));
        // The value rect is one value line tall from the frame top; the units rect follows
        // directly below and ends half a space short of its own line height.
        unitRect.set(frameRect.left + spaceWidth, valueRect.bottom, frameRect.right - spaceWidth, valueRect.bottom + unitPaint.getFontMetricsInt(null) - spaceWidth);
    }

    public final void setValue(String newValue) {
        // newValue must not be null, since compareTo is called on it; an equal string skips the
        // redraw.
        if (newValue.compareTo(value) != 0) {
            value = newValue;
            invalidate();
        }
    }

    public final void setUnits(String newUnits) {
        if (newUnits.compareTo(units) != 0) {
            units = newUnits;
            invalidate();
        }
    }

    public final void setFrozen(boolean frozen) {
        // Only the value color changes, while units stay green; it redraws even when the state is
        // unchanged.
        currentColor = frozen ? frozenColor : liveColor;
        invalidate();
    }

    public final void setTextSizePx(float newSizePx) {
        if (valuePaint.getTextSize() != newSizePx) {
            valuePaint.setTextSize(newSizePx);
            unitPaint.setTextSize(newSizePx * 0.5f);
            // Calls requestLayout, not just invalidate, because the measured size and rectangles
            // depend on the text size.
            requestLayout();
        }
    }
}
