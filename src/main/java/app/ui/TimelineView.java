/*
 * Draws a horizontal timeline bar on black: a magenta selection range with a red span over it,
 * scaled so totalTime fills the content width. The span's start time is printed at the left and,
 * when a selection is shown, its length at the right. Callers push state through the setters, and
 * each one redraws only when a value really changes. onSizeChanged lays out the content and label
 * rectangles that onDraw reads, so drawing depends on a size pass having run. onMeasure asks for
 * room for two time labels and one line of text.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.View;

public final class TimelineView extends View {

    /**
     * Padded drawing area, recomputed in onSizeChanged; every bar's x position is measured from
     * its left edge.
     */
    private RectF           contentRect = new RectF();
    private RectF           startLabelRect = new RectF();
    private RectF           endLabelRect = new RectF();
    
    /**
     * These times share one unit with totalTime; onDraw maps them to pixels using the content
     * width divided by totalTime.
     */
    private int             startTime;
    private int             totalTime;
    private int             timeSpan;
    private int             selectionStart;
    private int             selectionEnd;
    /**
     * Forces the selection to be drawn even when start equals end, so an empty selection still
     * shows.
     */
    private boolean         hasSelection;

    private TextPaint       textPaint = new TextPaint();
    private Paint           spanPaint = new Paint();
    private Paint           selectionPaint = new Paint();
    
    /**
     * Scratch rectangle reused for both bars, so onDraw allocates no rectangles per frame.
     */
    private RectF           barRect = new RectF();

    
    public TimelineView(Context context) {
        super(context);

        this.textPaint.setFlags(TextPaint.ANTI_ALIAS_FLAG);
        this.textPaint.setTextSize(UiUtils.ptToPx(context, 8.0f));
        this.textPaint.setColor(Color.WHITE);
        
        this.spanPaint.setColor(Color.RED);
        this.selectionPaint.setColor(Color.MAGENTA);
    }
    
    @Override
    protected final void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);

        // A zero or negative total skips both bars and avoids dividing by zero; the labels are
        // still drawn.
        if (totalTime > 0) {
            // Pixels per time unit: a 500 px wide area with totalTime 1000 gives 0.5, so time 200
            // lands 100 px from the left edge.
            float scale = this.contentRect.width() / this.totalTime;
            
            if (this.selectionStart != this.selectionEnd || this.hasSelection) {
                this.barRect.top = contentRect.top;
                this.barRect.bottom = contentRect.bottom;
                this.barRect.left = contentRect.left + this.selectionStart * scale;
                this.barRect.right = contentRect.left + this.selectionEnd * scale;
                // A range narrower than one pixel is widened by one pixel, so a zero-length
                // selection stays visible.
                if (this.barRect.width() < 1)
                    this.barRect.right += 1;
                canvas.drawRect(this.barRect, this.selectionPaint);
            }
            
            // The span is drawn after the selection so it paints over any overlap.
            this.barRect.top = contentRect.top;
            this.barRect.bottom = contentRect.bottom;
            this.barRect.left = contentRect.left + this.startTime * scale;
            this.barRect.right = this.barRect.left + (this.timeSpan * scale);
            if (this.barRect.width() < 1)
                this.barRect.right++;
            canvas.drawRect(barRect, this.spanPaint);
        }
        
        this.textPaint.setTextAlign(Paint.Align.LEFT);
        int time = this.startTime;
        // Formats a millisecond count as minutes:seconds:milliseconds, so 75250 gives 01:15:250.
        // The baseline sits the font's bottom extent above the label row's bottom.
        canvas.drawText(String.format("%02d:%02d:%03d",
                time / 60000,
                (time / 1000) % 60,
                time % 1000),
                this.startLabelRect.left,
                this.startLabelRect.bottom - this.textPaint.getFontMetrics().bottom,
                this.textPaint);

        if (this.selectionStart != this.selectionEnd || this.hasSelection) {
            // The selection length is right-aligned on the same row as the left-aligned start
            // label.
            this.textPaint.setTextAlign(Paint.Align.RIGHT);
            int length = this.selectionEnd - this.selectionStart;
            canvas.drawText(String.format("[%02d:%02d:%03d]",
                    length / 60000,
                    (length / 1000) % 60,
                    length % 1000),
                    this.startLabelRect.right,
                    this.startLabelRect.bottom - this.textPaint.getFontMetrics().bottom,
                    this.textPaint);
        }
    }
    
    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        this.contentRect.set(
                this.getPaddingLeft(),
                this.getPaddingTop(),
                this.getWidth() - this.getPaddingRight(),
                this.getHeight() - this.getPaddingBottom());
        
        // Half a space's width keeps the label text off the side edges.
        float inset = this.textPaint.measureText(" ") / 2.0f;
        // Each row is one font line tall, since getFontMetricsInt(null) returns the recommended
        // line spacing; rows stack down from the content top.
        this.startLabelRect.set(
                this.contentRect.left + inset,
                this.contentRect.top,
                this.contentRect.right - inset,
                this.contentRect.top + this.textPaint.getFontMetricsInt(null));
        this.endLabelRect.set(
                this.contentRect.left + inset,
                this.startLabelRect.bottom,
                this.contentRect.right - inset,
                this.startLabelRect.bottom + this.textPaint.getFontMetricsInt(null));
    }
    
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;
        
        int wmode = MeasureSpec.getMode(widthMeasureSpec);
        int hmode = MeasureSpec.getMode(heightMeasureSpec);
        
        // Without an exact size, the natural width fits two time labels plus padding; under
        // AT_MOST it is clamped to the given limit.
        if (wmode == MeasureSpec.UNSPECIFIED || wmode == MeasureSpec.AT_MOST) {
            width = (int)Math.ceil(this.textPaint.measureText("00.00.000 ") * 2.0f) +
                    this.getPaddingLeft() + this.getPaddingRight();
            if (wmode == MeasureSpec.AT_MOST)
                width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
        } else
            width = MeasureSpec.getSize(widthMeasureSpec);

        // The natural height is one line of text plus padding, clamped the same way under AT_MOST.
        if (hmode == MeasureSpec.UNSPECIFIED || hmode == MeasureSpec.AT_MOST) {
            height = this.textPaint.getFontMetricsInt(null) +
                this.getPaddingTop() + this.getPaddingBottom();
            if (hmode == MeasureSpec.AT_MOST)
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        } else
            height = MeasureSpec.getSize(heightMeasureSpec);
        
        this.setMeasuredDimension(width, height);
    }

    /**
     * Each setter returns early on an unchanged value, so repeated calls trigger no redraw.
     */
    public final void setStartTime(int startTime) {
        if (startTime == this.startTime)
            return;
        this.startTime = startTime;
        this.invalidate();
    }
    
    public final void setTotalTime(int totalTime) {
        if (totalTime == this.totalTime)
            return;
        this.totalTime = totalTime;
        this.invalidate();
    }
    
    public final void setTimeSpan(int timeSpan) {
        if (timeSpan == this.timeSpan)
            return;
        this.timeSpan = timeSpan;
        this.invalidate();
    }
    
    /**
     * The call is skipped only when all three values match; any difference replaces them together
     * and redraws.
     */
    public final void setSelection(int selectionStart, int selectionEnd, boolean hasSelection) {
        if (selectionStart == this.selectionStart &&
                selectionEnd == this.selectionEnd &&
                this.hasSelection == hasSelection)
            return;
        this.selectionStart = selectionStart;
        this.selectionEnd = selectionEnd;
        this.hasSelection = hasSelection;
        this.invalidate();
    }
}
