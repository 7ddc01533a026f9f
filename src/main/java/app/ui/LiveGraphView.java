/*
 * Draws one live data item, a ParameterFormatter, either as a bar or as a scrolling graph. The bar
 * layout has a value and units box beside the name, a progress bar and a value scale. The graph
 * layout has a value scale strip, a dotted grid, a name, value and units panel, and a polyline of
 * recent samples. Layout rectangles, scales and the grid path are cached and rebuilt lazily by
 * updateDrawingObjects from the bits in updateFlags, which setters, onSizeChanged and drags set
 * and onDraw consumes. A static Timer runs from the first attach to the last detach and asks each
 * attached view to redraw every 100 ms. A long press on the scale starts a drag that rewrites the
 * item's minRange and maxRange until the finger lifts or the gesture is cancelled.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens to its own GestureDetector; only onDown and onLongPress do work, and the other callbacks
 * decline the event. Drag moves and releases are handled in onTouchEvent itself.
 */
final class LiveGraphView extends View implements GestureDetector.OnGestureListener {
    private static final int scaleColor = Color.rgb(70, 70, 70);
    private static final int graphScaleBkColor = Color.rgb(70, 70, 70);
    private static final int graphSurfaceColor = Color.rgb(0, 0, 94);
    private static final int gridColor = Color.rgb(70, 70, 70);
    private static final int nameTextColor = Color.rgb(230, 230, 230);
    private static final int valueTextColor = Color.rgb(230, 230, 230);
    private static final int unitsTextColor = Color.rgb(230, 230, 230);
    /**
     * Created and cancelled only while holding the instances lock, so there is a single timer for
     * all attached views.
     */
    private static volatile Timer updateTimer;
    /**
     * Subtracted from every stored sample time in onDraw, so the newest sample at the moment the
     * offset was taken lands exactly on the right edge of the grid.
     */
    private static int timeOffset; // ms
    /**
     * Shared by every view. The first graph drawn ties sample times to UiUtils.getUptimeMillis, and
     * every later view reuses that offset until resetTimeOffset clears it.
     */
    private static boolean timeOffsetSet;
    private volatile ParameterFormatter liveData;

    /**
     * Views currently attached to a window. The list object is also the lock used by attach,
     * detach and UpdateTask, so it must stay the same object.
     */
    private static volatile ArrayList<LiveGraphView> instances = new ArrayList<>();

    private StaticLayout nameLayout;

    /**
     * Area inside the view padding; every other rectangle is derived from it, and while it is
     * empty no layout is computed and nothing is drawn.
     */
    private RectF contentRect = new RectF();
    private RectF valueRect = new RectF();
    private RectF valueTextRect = new RectF();
    private RectF unitsRect = new RectF();
    /**
     * Left strip holding the value scale labels in graph mode; its width fits the text "0.00000"
     * plus valuePadding, and long presses must land inside it.
     */
    private RectF graphRect = new RectF();
    /**
     * graphRect shrunk at top and bottom by one line of the scale font so the outer labels are not
     * clipped; values map linearly onto its height, with minRange at its bottom.
     */
    private RectF plotRect = new RectF();
    /**
     * Plotting surface for grid and line; it starts right of the scale strip unless the scale is
     * transparent, in which case the grid also runs underneath the labels.
     */
    private RectF gridRect = new RectF();
    private RectF paddingRect = new RectF();
    private RectF barValueRect = new RectF();
    private RectF barValueTextRect = new RectF();
    private RectF barUnitsRect = new RectF();
    private RectF barUnitsTextRect = new RectF();
    private RectF barBoundsRect = new RectF();
    private RectF barPlotRect = new RectF();
    private RectF barNameTextRect = new RectF();
    /**
     * Strip under the name that holds the progress bar and scale labels; onDraw briefly narrows
     * its left and right edges to paint the bar and then restores them.
     */
    private RectF barGraphRect = new RectF();
    /**
     * barGraphRect shrunk on each side by the width of six scale digits so the end labels stay
     * inside; minRange maps to its left edge and maxRange to its right edge.
     */
    private RectF barScaleRect = new RectF();

    private Path markerPath = new Path();
    private Path gridPath = new Path();

    private float verticalPadding = 5;
    private float spacing = 3;
    private float valuePadding = 5;
    /**
     * pixelsPerUnit is vertical pixels per value unit. pixelsPerDiv is divisionWidth / msPerDiv,
     * so it is in fact pixels per millisecond. gridStep is the value distance between horizontal
     * grid lines.
     */
    private float pixelsPerUnit, pixelsPerDiv, gridStep = 100;
    /**
     * Range passed to formatScaled for the scale labels; visibleMin is also the value that grid
     * lines and labels are aligned to.
     */
    private float visibleMin, visibleMax;
    private int decimalPlaces;
    private boolean graphMode;
    private boolean scaleTransparent;

    // Point buffer shared by all graph views
    private static volatile float[] linePoints = new float[8192];

    private StaticLayout valueLayout;
    private Rect textBoundsRect = new Rect();

    private final boolean initialized;

    private Paint barValuePaint = new Paint();
    private Paint barUnitsPaint = new Paint();
    private Paint barNamePaint = new Paint();
    private Paint scalePaint = new Paint();
    private Paint scaleTicksPaint = new Paint();
    private Paint barValueBkPaint = new Paint();
    private Paint barNameBkPaint = new Paint();
    private Paint barProgressPaint = new Paint();

    private Paint.FontMetrics barValueFontMetrics = new Paint.FontMetrics();
    private Paint.FontMetrics barUnitsFontMetrics = new Paint.FontMetrics();
    private Paint.FontMetrics barNameFontMetrics = new Paint.FontMetrics();

    private Paint barSelectorPaint = new Paint();

    private Paint graphScalePaint = new Paint();
    private Paint graphScaleBkPaint = new Paint();
    private Paint graphSurfaceBkPaint = new Paint();
    private Paint gridDashPaint = new Paint();
    private Paint gridLinePaint = new Paint();
    private TextPaint graphNamePaint = new TextPaint();
    private TextPaint graphValuePaint = new TextPaint();
    private TextPaint graphUnitsPaint = new TextPaint();
    private Paint graphLinePaint = new Paint();
    private Paint selectorPaint = new Paint();

    /**
     * Bar mode counterparts of pixelsPerUnit, gridStep, visibleMin and visibleMax, measured
     * horizontally along barScaleRect.
     */
    private float barPixelsPerUnit, barGridStep = 100, barVisibleMin, barVisibleMax;
    private int barDecimalPlaces;
    /**
     * In drag modes 1 and 2, dragAnchor is the data value that was under the finger when the drag
     * began. In mode 3 it is the last touch coordinate: y in graph mode, x in bar mode.
     * latestValue caches the newest sample for bar drawing.
     */
    private double dragAnchor, latestValue;
    /**
     * 0 means no drag. onLongPress sets 1 to move the minimum, 2 to move the maximum and 3 to
     * shift the whole range.
     */
    private int dragMode;

    private GestureDetector gestureDetector;

    /**
     * Pending layout work. Bit 1 means size, padding or fonts changed and rebuilds everything. Bit
     * 2 means minRange or maxRange changed and rebuilds the scales. Bit 4 means the time scale or
     * look changed; in graph mode it rebuilds pixelsPerDiv and the grid path.
     */
    private int updateFlags;

    /**
     * Preferred height that onMeasure uses in graph mode when the parent leaves the height
     * unspecified.
     */
    private int graphModeHeight = 300;

    /**
     * Time span, in milliseconds, covered by one division of divisionWidth pixels.
     */
    private float msPerDiv = 1000;

    /**
     * Width of one time division, 50 dip in pixels; it is also the spacing of the vertical grid
     * lines.
     */
    private float divisionWidth;

    LiveGraphView(Context context) {
        super(context);
        dragMode = 0;
        // Passes this view as the listener, so long presses reach onLongPress.
        gestureDetector = new GestureDetector(getContext(), this);
        updateFlags = 0;
        initialized = false;

        divisionWidth = UiUtils.dipToPxFloat(context, 50);

        barValuePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        barValuePaint.setTextSize(UiUtils.ptToPx(getContext(), 12));
        barValuePaint.setColor(Color.GREEN);
        barValuePaint.setTextAlign(Paint.Align.RIGHT);
        barValuePaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        barUnitsPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        barUnitsPaint.setTextSize(UiUtils.ptToPx(getContext(), 6));
        barUnitsPaint.setColor(Color.GREEN);
        barUnitsPaint.setTextAlign(Paint.Align.RIGHT);

        barNamePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        barNamePaint.setTextSize(UiUtils.ptToPx(getContext(), 12));
        barNamePaint.setColor(Color.BLACK);
        barNamePaint.setTextAlign(Paint.Align.LEFT);

        scalePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        scalePaint.setTextSize(UiUtils.ptToPx(getContext(), 6));
        scalePaint.setColor(scaleColor);
        scalePaint.setTextAlign(Paint.Align.CENTER);

        scaleTicksPaint.setColor(scaleColor);

        barValueBkPaint.setColor(Color.BLACK);
        barNameBkPaint.setColor(Color.WHITE);
        barProgressPaint.setColor(Color.GREEN);

        barSelectorPaint.setStyle(Paint.Style.STROKE);
        barSelectorPaint.setColor(Color.RED);
        barSelectorPaint.setStrokeWidth(UiUtils.ptToPx(getContext(), 1));

        selectorPaint.setStyle(Paint.Style.FILL);
        selectorPaint.setColor(Color.RED);
        selectorPaint.setStrokeWidth(UiUtils.ptToPx(getContext(), 1));

        graphScalePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        graphScalePaint.setTextSize(UiUtils.ptToPx(getContext(), 7));
        graphScalePaint.setColor(Color.WHITE);
        graphScalePaint.setTextAlign(Paint.Align.RIGHT);

        graphScaleBkPaint.setColor(graphScaleBkColor);
        graphSurfaceBkPaint.setColor(graphSurfaceColor);
        // gridLinePaint first copies the still-default dash paint. gridDashPaint is then copied
        // back from the finished line paint, so both share color, stroke style and width and
        // differ only by the dash effect.
        gridLinePaint.set(gridDashPaint);
        gridLinePaint.setColor(gridColor);
        gridLinePaint.setStyle(Paint.Style.STROKE);
        gridLinePaint.setStrokeWidth(1);

        gridDashPaint.set(gridLinePaint);
        // Each dash is 1 pixel drawn followed by a 4 dip gap, which gives a dotted grid.
        gridDashPaint.setPathEffect(new DashPathEffect(new float[] {1f, UiUtils.dipToPxFloat(context, 4f)}, 0));

        graphNamePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        graphNamePaint.setColor(nameTextColor);
        graphNamePaint.setTextAlign(Paint.Align.LEFT);

        graphValuePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        graphValuePaint.setColor(valueTextColor);
        graphValuePaint.setTextAlign(Paint.Align.CENTER);

        graphUnitsPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        graphUnitsPaint.setColor(unitsTextColor);
        graphUnitsPaint.setTextAlign(Paint.Align.CENTER);

        graphLinePaint.setStyle(Paint.Style.STROKE);
        graphLinePaint.setStrokeCap(Paint.Cap.SQUARE);
        graphLinePaint.setStrokeWidth(UiUtils.dipToPxFloat(getContext(), 2));
        graphLinePaint.setColor(Color.GREEN);

        // All bits are set so the first update rebuilds everything. At construction the view has
        // no size yet, so contentRect comes out empty, the layout steps are skipped and the flags
        // are cleared. onSizeChanged later sets bit 1 again.
        updateFlags = 0xff;
        updateDrawingObjects();
    }

    /**
     * Recomputes graph-mode geometry for the bits in updateFlags. Fonts and rectangles are rebuilt
     * under bit 1, pixelsPerDiv under bits 1 or 4, the name layout under bit 1, the value scale
     * under bits 1 or 2, and the grid path under any of the three. Later steps read what earlier
     * ones produce, so the order must stay.
     */
    private void updateGraphLayout() {
        if ((updateFlags & 1) != 0) {
            // The width of a sample scale label sets the width of the scale strip. textBoundsRect
            // keeps these bounds for the later grid spacing and for centering labels on their
            // lines.
            graphScalePaint.getTextBounds("0.00000", 0, 7, textBoundsRect);
            float graphScaleWidth = textBoundsRect.width();

            graphRect.set(contentRect.left, contentRect.top,
                contentRect.left + graphScaleWidth + valuePadding, contentRect.bottom);
            plotRect.set(graphRect);
            // getFontMetrics(null) returns the recommended line spacing of the scale font, used
            // here as the vertical inset.
            plotRect.inset(0, graphScalePaint.getFontMetrics(null));
            gridRect.set(contentRect);
            if (!scaleTransparent) {
                gridRect.left = graphRect.right;
            }
            // The panel right of the strip is split into thirds: the name goes in the top third,
            // the current value in the middle third of equal height, and the units in whatever
            // remains.
            valueRect.set(graphRect.right, gridRect.top, gridRect.right,
                gridRect.top + gridRect.height() / 3f);
            valueTextRect.set(graphRect.right, valueRect.bottom, gridRect.right,
                valueRect.bottom + valueRect.height());
            unitsRect.set(graphRect.right, valueTextRect.bottom, gridRect.right,
                gridRect.bottom);

            // Starts the value font at the full box height and shrinks it by 1.2 until the sample
            // "0.000000" fits or the size drops to 2. The size is divided after it is applied, so
            // the paint keeps the last size tried: for a 60 px box where 60 is too wide but 50
            // fits, the paint ends at 50.
            if (valueTextRect.height() > 0) {
                float fontSize = valueTextRect.height();
                Rect sizeRect = new Rect();
                do {
                    graphValuePaint.setTextSize(fontSize);
                    graphValuePaint.getTextBounds("0.000000", 0, 8, sizeRect);
                } while (((fontSize /= 1.2f) > 2) && (sizeRect.height() > valueTextRect.height() ||
                        sizeRect.width() > valueTextRect.width()));
            }

            if (unitsRect.height() > 0) {
                // Units text starts at half the box height and must fit within half of it. It uses
                // the same shrink-by-1.2 loop as the value text.
                float fontSize = unitsRect.height() / 2;
                Rect sizeRect = new Rect();
                do {
                    graphUnitsPaint.setTextSize(fontSize);
                    graphUnitsPaint.getTextBounds("rpm/min", 0, 7, sizeRect);
                } while (((fontSize /= 1.2f) > 2) && (sizeRect.height() > unitsRect.height() / 2 ||
                        sizeRect.width() > unitsRect.width()));
            }
        }

        if ((updateFlags & 5) != 0) {
            // For example, 50 dip at a density of 2 gives a divisionWidth of 100 px. With msPerDiv
            // 1000 this is 0.1 px per ms, so a sample 500 ms old sits 50 px left of the grid's
            // right edge.
            pixelsPerDiv = divisionWidth / msPerDiv;
        }

        if (liveData != null && (updateFlags & 1) != 0) {
            // Fit the name into the value rectangle, allowing more lines if needed
            int lineCount = 2;
            boolean fitting;
            // For a target of lineCount lines, starts at the font size that gives that many lines
            // in the box. It then shrinks by 1.2 until the wrapped layout is no taller than
            // valueRect.
            do {
                float fontSize = valueRect.height() / lineCount;
                do {
                    graphNamePaint.setTextSize(fontSize);
                    valueLayout = new StaticLayout(liveData.name, graphNamePaint, (int)
                        valueRect.width(), Layout.Alignment.ALIGN_CENTER, 1f, 0f, true);
                    fontSize /= 1.2f;
                } while (fontSize >= 2 && valueLayout.getHeight() > valueRect.height());
                // Accepts the layout when it wraps into no more than the target lines, when the
                // font has bottomed out, or when the target has passed 5. Targets therefore run
                // from 2 up to at most 6; otherwise the next pass tries one more line with a
                // smaller starting size.
                fitting = fontSize < 2 || valueLayout.getLineCount() <= lineCount || lineCount > 5;
                lineCount++;
            } while (!fitting);
        }

        if (liveData != null && (updateFlags & 3) != 0) {
            // Relies on liveData.maxRange being greater than liveData.minRange. Equal bounds leave a zero
            // divisor.
            pixelsPerUnit = (float) (plotRect.height() /
                    (liveData.maxRange - liveData.minRange));
            // When bit 0x20 of the flags is set and the span is under 32 units, every whole unit
            // gets a grid line. gridStep is plot height over span divided by that same
            // pixelsPerUnit, which is 1; for example, a 200 px plot over 0..20 gives 10 px per
            // unit. Labels get no decimals and the raw range is shown.
            if ((liveData.flags & 0x20) != 0 &&
                    (liveData.maxRange - liveData.minRange) < 32) {
                gridStep = (float)(plotRect.height() /
                        (liveData.maxRange - liveData.minRange)) / pixelsPerUnit;
                visibleMin = (float) liveData.minRange;
                visibleMax = (float) liveData.maxRange;
                decimalPlaces = 0;
            } else {
                // Make grid lines so the distance between lines is 3 text heights
                float maxLines = Math.max(3, plotRect.height() / (3 * textBoundsRect.height()));
                // AxisScale provides the grid step as interval and the first aligned value as
                // niceMin, from the range and the allowed number of lines.
                AxisScale scale = new AxisScale(liveData.minRange, liveData.maxRange,
                        maxLines);
                gridStep = (float) scale.interval;
                visibleMin = (float) scale.niceMin;
                visibleMax = (float) liveData.maxRange;
                // Decimals follow the step. An interval of 0.05 has log10 -1.30, floored to -2,
                // which gives 2 decimals; an interval of 5 gives 0.
                decimalPlaces = (int) Math.max(0, -Math.floor(Math.log10(scale.interval)));
            }
        }

        if ((updateFlags & 7) != 0) {
            updateGridPath();
        }
    }

    /**
     * Rebuilds gridPath from vertical lines every time division and horizontal lines at each value
     * grid step. It needs pixelsPerDiv, pixelsPerUnit, gridStep and visibleMin already computed by
     * updateGraphLayout.
     */
    private void updateGridPath() {
        if (liveData == null) {
            return;
        }

        // Vertical time grid lines
        float timeGridStep = msPerDiv * pixelsPerDiv;
        // msPerDiv times pixelsPerDiv equals divisionWidth, so vertical lines are divisionWidth
        // apart whatever msPerDiv is. The first line sits one step in from the left edge, and the
        // loop stops before the right edge.
        float gridPosition = gridRect.left + timeGridStep;
        gridPath.reset();
        while (gridPosition < gridRect.right) {
            gridPath.moveTo(gridPosition, gridRect.top);
            gridPath.lineTo(gridPosition, gridRect.bottom);
            gridPosition += timeGridStep;
        }

        // Horizontal value grid lines
        if (liveData != null) {
            // Starts one gridStep below visibleMin and uses the plot mapping, y = plotRect.bottom
            // - (value - minRange) * pixelsPerUnit, then steps upward. Lines outside graphRect
            // vertically are skipped. For minRange 3, visibleMin 0, gridStep 10 and 2 px per unit,
            // the first candidate is 26 px below the plot bottom, and lines follow every 20 px.
            gridPosition = (float)(plotRect.bottom -
                    pixelsPerUnit * (visibleMin - liveData.minRange - gridStep));
            while (gridPosition >= graphRect.top) {
                if (gridPosition <= graphRect.bottom) {
                    gridPath.moveTo(gridRect.left, gridPosition);
                    gridPath.lineTo(gridRect.right, gridPosition);
                }
                gridPosition -= gridStep * pixelsPerUnit;
            }
        }
    }

    /**
     * Recomputes bar-mode geometry. Under bit 1 it rebuilds the value box, units box, name strip,
     * bar strip and name layout; under bits 1 or 2 it rebuilds the horizontal value scale. The
     * left column is value over units, and the right column is name over bar.
     */
    private void updateBarLayout() {
        if ((updateFlags & 1) != 0) {
            // Half a space serves as a margin inside the right-aligned value and units text and
            // before the left-aligned name.
            float spaceWidth = barValuePaint.measureText(" ") / 2;
            barValueRect.set(contentRect);
            // The value box is wide enough for eight digits plus the margin and is one font line
            // tall. The units box fills the rest of the column below it.
            barValueRect.right = barValueRect.left + barValuePaint.measureText("00000000") +
                    spaceWidth;
            barValueRect.bottom = barValueRect.top +
                    barValuePaint.getFontMetricsInt(null);
            barValueTextRect.set(barValueRect);
            barValueTextRect.right -= spaceWidth;
            barUnitsRect.set(barValueRect);
            barUnitsRect.top = barValueRect.bottom;
            barUnitsRect.bottom = contentRect.bottom;
            barUnitsTextRect.set(barUnitsRect);
            barUnitsTextRect.right -= spaceWidth;
            barBoundsRect.set(barValueRect);
            barBoundsRect.bottom = barUnitsRect.bottom;

            spaceWidth = barNamePaint.measureText(" ") / 2;
            barPlotRect.set(contentRect);
            barPlotRect.left = barValueRect.right;
            barPlotRect.bottom = barPlotRect.top + barNamePaint.getFontMetricsInt(null);
            barNameTextRect.set(barPlotRect);
            barNameTextRect.left += spaceWidth;
            barGraphRect.set(barPlotRect);
            barGraphRect.top = barPlotRect.bottom;
            barGraphRect.bottom = contentRect.bottom;
            barScaleRect.set(barGraphRect);
            barScaleRect.inset(scalePaint.measureText("000000"), 0);
        }

        if (liveData != null) {
            if ((updateFlags & 1) != 0) {
                // Shrinks a copy of the name paint by 1.2 until the wrapped name, adjusted by the
                // layout's top and bottom padding, fits the name strip with 1 px tolerance.
                // barNamePaint itself keeps its size.
                float fontSize = barNamePaint.getTextSize();
                TextPaint paint = new TextPaint(barNamePaint);
                do {
                    paint.setTextSize(fontSize);
                    nameLayout = new StaticLayout(liveData.name, paint,
                            (int) barNameTextRect.width(), Layout.Alignment.ALIGN_NORMAL, 1f,
                            0f, true);
                    fontSize /= 1.2f;
                } while (nameLayout.getHeight() +
                        nameLayout.getTopPadding() - nameLayout.getBottomPadding()
                        > barPlotRect.height() + 1);

                // Font metrics are cached here so onDraw can place text baselines against the box
                // bottoms.
                barValuePaint.getFontMetrics(barValueFontMetrics);
                barUnitsPaint.getFontMetrics(barUnitsFontMetrics);
                barNamePaint.getFontMetrics(barNameFontMetrics);
            }

            if ((updateFlags & 3) != 0) {
                // A 200 px scale over 0..100 gives 2 px per unit, so a value of 25 ends 50 px
                // right of the scale's left edge.
                barPixelsPerUnit = (float) (barScaleRect.width() /
                    (liveData.maxRange - liveData.minRange));
                // Same whole-unit rule as in graph mode, with a threshold of 50 units instead of
                // 32.
                if ((liveData.flags & 0x20) != 0 &&
                        (liveData.maxRange - liveData.minRange) < 50) {
                    barGridStep = (float)(barScaleRect.width() /
                            (liveData.maxRange - liveData.minRange) / barPixelsPerUnit);
                    barVisibleMin = (float) liveData.minRange;
                    barVisibleMax = (float) liveData.maxRange;
                    barDecimalPlaces = 0;
                } else {
                    // Limit the number of grid lines by the width of the scale text
                    float maxLines = Math.max(3, barScaleRect.width() /
                            scalePaint.measureText("00000000"));
                    // Each label is allowed the width of eight scale digits, with at least 3
                    // lines. For example, a 400 px scale with 50 px per label allows 8 lines.
                    AxisScale scale = new AxisScale(liveData.minRange,
                            liveData.maxRange, maxLines);
                    barGridStep = (float) scale.interval;
                    barVisibleMin = (float) scale.niceMin;
                    barVisibleMax = (float) liveData.maxRange;
                    barDecimalPlaces = (int) Math.max(0, -Math.floor(Math.log10(scale.interval)));
                }
            }
        }
    }

    /**
     * Runs the pending layout work once and clears updateFlags. It does nothing when no bit is
     * set, so onDraw can call it every frame. Bit 1 first re-reads the size and padding into
     * contentRect.
     */
    private void updateDrawingObjects() {
        if (updateFlags != 0) {
            if ((updateFlags & 1) != 0) {
                paddingRect.set(getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
                contentRect.set(paddingRect);
            }

            if (!contentRect.isEmpty()) {
                if (graphMode) {
                    updateGraphLayout();
                } else {
                    updateBarLayout();
                }
            }

            // Flags are cleared even when contentRect is empty, so work requested while the view
            // has no size is redone only after a later change sets bits again, as onSizeChanged
            // does.
            updateFlags = 0;
        }
    }

    /**
     * Draws nothing without data or on an empty canvas. Otherwise it applies pending layout and
     * paints the graph or bar layout; in graph mode the value text and line come from the item's
     * sample ring, read under its lock.
     */
    @Override
    protected final void onDraw(Canvas canvas) {
        if (liveData == null || canvas.getHeight() <= 0 || canvas.getWidth() <= 0) {
            return;
        }
        updateDrawingObjects();
        if (!contentRect.isEmpty()) {
            if (graphMode) {
                // Draw graph mode
                if (!scaleTransparent) {
                    canvas.drawRect(graphRect, graphScaleBkPaint);
                }
                canvas.drawRect(gridRect, graphSurfaceBkPaint);
                // A red marker on the left edge of the scale strip shows which drag is active: the
                // bottom third for the minimum, the top third for the maximum and the middle for a
                // shift.
                if (dragMode != 0) {
                    float lineX = graphRect.left + Math.max(1, selectorPaint.getStrokeWidth() / 2);
                    float yThird = graphRect.height() / 3;
                    float yFrom, yTo;
                    if (dragMode == 1) {
                        yFrom = graphRect.bottom - yThird;
                        yTo = graphRect.bottom;
                    } else if (dragMode == 2) {
                        yFrom = graphRect.top;
                        yTo = graphRect.top + yThird;
                    } else {
                        yFrom = graphRect.top + yThird;
                        yTo = graphRect.bottom - yThird;
                    }
                    canvas.drawLine(lineX, yFrom, lineX, yTo, selectorPaint);
                }
                canvas.drawPath(markerPath, gridDashPaint);
                canvas.drawPath(gridPath, gridDashPaint);

                // Zero Line
                if (liveData != null) {
                    // Solid line at value 0, placed with the plot mapping and drawn only when it
                    // falls within the grid vertically.
                    float yPos = plotRect.bottom -
                            (float) (-liveData.minRange * pixelsPerUnit);
                    if (yPos <= gridRect.bottom && yPos >= gridRect.top) {
                        canvas.drawLine(gridRect.left, yPos, gridRect.right, yPos,
                                gridLinePaint);
                    }
                }

                // Scale labels walk the same positions as the horizontal grid lines, starting one
                // step below visibleMin; gridValue tracks the value at each position.
                float gridPosition = (float) (plotRect.bottom -
                        pixelsPerUnit * (visibleMin - liveData.minRange - gridStep));
                float gridValue = visibleMin - gridStep;
                float gridMarkHeight = textBoundsRect.height();
                while (gridPosition >= graphRect.top) {
                    // Check if scale value is out of live data range
                    if (((liveData.flags & 0x20) != 0) &&
                            (gridValue < liveData.minRange || gridValue > liveData.maxRange)) {
                        // Out of range
                    } else if ((gridMarkHeight / 2 + gridPosition) > graphRect.bottom ||
                            (gridPosition - gridMarkHeight / 2) < graphRect.top) {
                        // Not fit to rectangle vertically
                    } else {
                        StringBuffer sb = liveData.formatScaled(visibleMin, visibleMax, gridValue,
                            decimalPlaces);
                        // textBoundsRect.top is negative, so subtracting half of it lowers the
                        // baseline by half the text height and centers the label on its grid line.
                        // The label is right-aligned against the strip edge minus valuePadding.
                        canvas.drawText(sb, 0, sb.length(), graphRect.right - valuePadding,
                                gridPosition - textBoundsRect.top / 2, graphScalePaint);
                    }
                    gridValue += gridStep;
                    gridPosition -= gridStep * pixelsPerUnit;
                }
                // Draw name and units
                canvas.translate(valueRect.left, valueRect.top);
                valueLayout.draw(canvas);
                canvas.translate(-valueRect.left, -valueRect.top);

                // Units are centered horizontally, with the baseline one font line below the top
                // of the units box.
                canvas.drawText(liveData.unit,
                        unitsRect.left + unitsRect.width() / 2,
                        (unitsRect.top + graphUnitsPaint.getFontMetrics(null)),
                        graphUnitsPaint);

                // Clipping to the grid keeps segments that reach past its edges off the scale and
                // panel; restore removes the clip afterwards.
                canvas.save();
                canvas.clipRect(gridRect);
                // Draw graph line
                float previousX, previousY, newX, newY;
                double lastValue;
                int linePointsCursor = 0;
                // Values are measured up from liveData.minRange, which maps to plotRect.bottom.
                final float rangeMin = (float) liveData.minRange;
                // The lock is held while head, count, values and times are read and while the
                // points are drawn, so a writer locking the same item cannot change them mid-walk.
                // head is the next write slot, and the newest sample is the one before it.
                synchronized (liveData) {
                    int insertIndex = liveData.head;
                    int count = liveData.count;
                    if (count > 0) {
                        // Step back in the ring buffer, wrapping around
                        if (--insertIndex < 0) {
                            insertIndex = 2047;
                        }
                        lastValue = liveData.values[insertIndex];
                        StringBuffer text = liveData.format(lastValue, liveData.precision);
                        // Centers the value text in its box: the middle of the box, shifted by
                        // half of ascent plus descent, gives the baseline.
                        canvas.drawText(text, 0, text.length(),
                                valueTextRect.left + valueTextRect.width() / 2,
                                valueTextRect.top + (valueTextRect.height() -
                                        (graphValuePaint.ascent() +
                                                graphValuePaint.descent())) / 2,
                                graphValuePaint);
                        int currentTime = UiUtils.getUptimeMillis();
                        if (!timeOffsetSet) {
                            // Offset between sample times and the current time, taken once
                            timeOffsetSet = true;
                            timeOffset = liveData.times[insertIndex] - currentTime;
                        }
                        int itemTime = liveData.times[insertIndex] - timeOffset;

                        // x is the grid's right edge minus the sample's age times pixels per
                        // millisecond, and y maps the value up from plotRect.bottom. At 0.1 px per
                        // ms, a sample 300 ms old sits 30 px left of the right edge.
                        previousX = gridRect.right -
                                (currentTime - itemTime) * pixelsPerDiv;
                        previousY = plotRect.bottom -
                                (float) (lastValue - rangeMin) * pixelsPerUnit;

                        // Walks back through older samples until none are left or a point lands at
                        // or left of x = 0. That first off-left point is still kept as a segment
                        // end, so the line reaches the edge.
                        while (count > 1 && previousX > 0) {
                            --count;
                            if (--insertIndex < 0) {
                                insertIndex = 2047;
                            }
                            itemTime = liveData.times[insertIndex] - timeOffset;
                            lastValue = liveData.values[insertIndex];
                            newX = gridRect.right - (currentTime - itemTime) * pixelsPerDiv;
                            newY = plotRect.bottom - (float) (lastValue - rangeMin) * pixelsPerUnit;
                            // Each step adds one segment as four floats, newer point then older
                            // point, in the layout drawLines expects. linePoints is static, so
                            // every graph view writes into the same array.
                            linePoints[linePointsCursor++] = previousX;
                            linePoints[linePointsCursor++] = previousY;
                            linePoints[linePointsCursor++] = newX;
                            linePoints[linePointsCursor++] = newY;
                            previousX = newX;
                            previousY = newY;
                        }
                    }
                    if (linePointsCursor > 0) {
                        canvas.drawLines(linePoints, 0, linePointsCursor, graphLinePaint);
                    }
                }
                canvas.restore();
            } else {
                // Draw bar mode
                if (this.liveData.count > 0) {
                    latestValue = this.liveData.getLatestValue();
                }

                canvas.drawRect(barBoundsRect, barValueBkPaint);
                // Units are right-aligned, and the baseline is raised by the font's bottom metric
                // so descenders stay inside the box.
                canvas.drawText(this.liveData.unit,
                        barUnitsTextRect.right,
                        barUnitsTextRect.bottom -
                                barUnitsFontMetrics.bottom,
                        barUnitsPaint);
                if (this.liveData.count > 0) {
                    StringBuffer text = this.liveData.format(latestValue,
                        this.liveData.precision);
                    canvas.drawText(text, 0, text.length(),
                        barValueTextRect.right,
                        barValueTextRect.bottom -
                            barValueFontMetrics.bottom,
                        barValuePaint);
                }
                canvas.drawRect(barPlotRect, barNameBkPaint);
                // Aligns the first line of the name to the top of its text area. The layout's top
                // padding and the gap between font bottom and descent are taken off.
                float yPosition = nameLayout.getTopPadding() -
                        (barNameFontMetrics.bottom -
                        barNameFontMetrics.descent) + barNameTextRect.top;
                canvas.translate(barPlotRect.left, yPosition);
                nameLayout.draw(canvas);
                canvas.translate(-barPlotRect.left, -yPosition);

                if (this.liveData.count > 0) {
                    float left = barGraphRect.left;
                    float right = barGraphRect.right;
                    latestValue = this.liveData.getLatestValue();
                    // With a scale left of 60 px, 2 px per unit and minRange 0, a latest value of
                    // 25 ends the bar at 110 px.
                    float graphTo = (float) (barScaleRect.left + barPixelsPerUnit *
                            (latestValue - this.liveData.minRange));
                    // Values above the range fill the whole strip, and values below it clamp to a
                    // bar of zero width.
                    barGraphRect.right = Math.min(barGraphRect.right, graphTo);
                    if (barGraphRect.right < barGraphRect.left) {
                        barGraphRect.right = barGraphRect.left;
                    }
                    canvas.drawRect(barGraphRect, barProgressPaint);
                    // The part of the strip right of the bar is repainted in the name background
                    // so old bar pixels do not remain.
                    if (barGraphRect.right < right) {
                        barGraphRect.left = barGraphRect.right;
                        barGraphRect.right = right;
                        canvas.drawRect(barGraphRect, barNameBkPaint);
                    }
                    // Restores the strip edges, which scale labels, the drag marker and touch
                    // handling still read.
                    barGraphRect.left = left;
                    barGraphRect.right = right;
                } else {
                    canvas.drawRect(barGraphRect, barNameBkPaint);
                }

                // Labels start one step left of barVisibleMin and move right by barGridStep. Only
                // positions inside the strip are drawn, centered on the position with the baseline
                // one descent above the strip bottom.
                float gridPosition = (float) (barScaleRect.left +
                        barPixelsPerUnit * (barVisibleMin - this.liveData.minRange - barGridStep));
                float gridValue = barVisibleMin - barGridStep;
                while (gridPosition <= barGraphRect.right) {
                    if (gridPosition >= barGraphRect.left) {
                        if (((this.liveData.flags & 0x20) != 0) &&
                                (gridValue < this.liveData.minRange || gridValue > this.liveData.maxRange)) {
                            // Out of range
                        } else {
                            StringBuffer sb = this.liveData.formatScaled(barVisibleMin, barVisibleMax,
                                    gridValue, barDecimalPlaces);
                            canvas.drawText(sb, 0, sb.length(),
                                gridPosition, barGraphRect.bottom - scalePaint.descent(),
                                scalePaint);
                        }
                    }
                    gridPosition += barGridStep * barPixelsPerUnit;
                    gridValue += barGridStep;
                }
                // The underline along the strip bottom shows the active drag: the left third for
                // the minimum, the right third for the maximum and the middle for a shift.
                if (dragMode != 0) {
                    float lineY = barGraphRect.bottom - Math.max(1, barSelectorPaint.getStrokeWidth() / 2);
                    float xThird = barGraphRect.width() / 3;
                    float xFrom, xTo;
                    if (dragMode == 1) {
                        xFrom = barGraphRect.left;
                        xTo = barGraphRect.left + xThird;
                    } else if (dragMode == 2) {
                        xFrom = barGraphRect.right - xThird;
                        xTo = barGraphRect.right;
                    } else {
                        xFrom = barGraphRect.left + xThird;
                        xTo = barGraphRect.right - xThird;
                    }
                    canvas.drawLine(xFrom, lineY, xTo, lineY, barSelectorPaint);
                }
            }
        }
    }

    /**
     * The first attached view starts the shared timer with no delay and a 100 ms period.
     */
    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        synchronized(instances) {
            instances.add(this);
            if (instances.size() == 1) {
                updateTimer = new Timer();
                updateTimer.scheduleAtFixedRate(new UpdateTask(), 0, 100);
            }
        }
    }

    /**
     * Detaching a view that is not in the list throws. The last detach cancels the timer and
     * clears the field, since a cancelled java.util.Timer cannot take new tasks, so the next
     * attach creates a fresh one.
     */
    @Override
    protected final void onDetachedFromWindow() {
        synchronized(instances) {
            if (!instances.remove(this)) {
                throw new RuntimeException("not found");
            }
            if (instances.size() == 0) {
                updateTimer.cancel();
                updateTimer = null;
            }
        }
        super.onDetachedFromWindow();
    }

    /**
     * Width defaults to 240 px only when unspecified; both AT_MOST and EXACTLY take the spec size.
     * The default height is graphModeHeight in graph mode. In bar mode it is the larger of the
     * value plus units line heights and the name plus scale line heights plus verticalPadding.
     */
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode, heightMode;
        int width, height;

        width = 240; // Default width

        widthMode = MeasureSpec.getMode(widthMeasureSpec);
        heightMode = MeasureSpec.getMode(heightMeasureSpec);

        if (widthMode == MeasureSpec.UNSPECIFIED) {
            // Set to preferred (default) width
        } else {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }

        if (heightMode == MeasureSpec.UNSPECIFIED) {
            // Set to preferred (default) height
            if (graphMode) {
                height = graphModeHeight;
            } else {
                // Enough for value and units, or for name and scale
                height = Math.max(barValuePaint.getFontMetricsInt(null) + barUnitsPaint.getFontMetricsInt(null),
                        (int) (barNamePaint.getFontMetricsInt(null) + scalePaint.getFontMetricsInt(null)
                                + verticalPadding));
            }
        } else {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Marks bit 1 and rebuilds at once, so the rectangles match the new size before the next draw.
     */
    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updateFlags |= 1;
        updateDrawingObjects();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first so onDown and long-press timing work. For
        // ACTION_DOWN no case below matches, so onDown's true is returned and the view keeps
        // receiving the rest of the gesture.
        boolean result = gestureDetector.onTouchEvent(event);
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Ending a drag hands interception back to the parent, clears dragMode and redraws
                // the regions that showed the marker. Outside a drag, up and cancel are reported
                // as unhandled.
                if (dragMode != 0) {
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(false);
                    }
                    dragMode = 0;
                    if (graphMode) {
                        invalidate((int) graphRect.left, (int) graphRect.top,
                            (int) graphRect.right, (int) graphRect.bottom);
                    } else {
                        invalidate((int) barPlotRect.left, (int) barPlotRect.top,
                            (int) barPlotRect.right, (int) barPlotRect.bottom);
                        invalidate((int) barGraphRect.left, (int) barGraphRect.top,
                            (int) barGraphRect.right, (int) barGraphRect.bottom);
                    }
                    result = true;
                } else {
                    result = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_OUTSIDE:
                if (dragMode != 0 && liveData != null) {
                    if (graphMode) {
                        result = true;
                        switch (dragMode) {
                            case 1:
                                // Keeps maxRange at the plot top and puts the anchor value under
                                // the finger. For a 200 px plot over 0..100 with an anchor of 25,
                                // dragging to y = 100 gives 100/75 px per unit and a minRange of
                                // 100 - 150 = -50. The y > top guard keeps the factor positive.
                                if (y > plotRect.top) {
                                    double range = liveData.maxRange - dragAnchor;
                                    double moveFactor = (y - plotRect.top) / range;
                                    liveData.minRange = liveData.maxRange - (plotRect.height() / moveFactor);
                                }
                                break;

                            case 2:
                                // Keeps minRange at the plot bottom and puts the anchor under the
                                // finger. For a 200 px plot over 0..100, pressing at y = 50
                                // anchors 75; dragging to y = 100 gives 100/75 px per unit and a
                                // maxRange of 150.
                                if (y < plotRect.bottom) {
                                    double range = dragAnchor - liveData.minRange;
                                    double moveFactor = (plotRect.bottom - y) / range;
                                    liveData.maxRange = liveData.minRange + (plotRect.height() / moveFactor);
                                }
                                break;

                            case 3:
                                // Dragging down 20 px at 2 px per unit adds 10 to both bounds, so
                                // the plotted data follows the finger downward. The anchor moves
                                // to y so each move is applied relative to the last one.
                                double shift = (y - dragAnchor) / pixelsPerUnit;
                                liveData.maxRange = liveData.maxRange + shift;
                                liveData.minRange = liveData.minRange + shift;
                                dragAnchor = y;
                                break;

                            default:
                                result = false;
                                break;
                        }
                        if (result) {
                            invalidate((int) graphRect.left, (int) graphRect.top,
                                (int) graphRect.right, (int) graphRect.bottom);
                            invalidate((int) gridRect.left, (int) gridRect.top,
                                    (int) gridRect.right, (int) gridRect.bottom);
                        }
                    } else {
                        switch (dragMode) {
                            case 1:
                                // Keeps maxRange at the scale's right edge and puts the anchor
                                // value under the finger; the guard keeps the factor positive.
                                if (x < barScaleRect.right) {
                                    double range = liveData.maxRange - dragAnchor;
                                    double moveFactor = (barScaleRect.right - x) / range;
                                    liveData.minRange = liveData.maxRange - (barScaleRect.width() / moveFactor);
                                }
                                invalidate((int) barGraphRect.left, (int) barGraphRect.top,
                                    (int) barGraphRect.right, (int) barGraphRect.bottom);
                                result = true;
                                break;

                            case 2:
                                // Keeps minRange at the scale's left edge and stretches or
                                // squeezes the range so the anchor value sits under the finger.
                                if (x > barScaleRect.left) {
                                    double range = dragAnchor - liveData.minRange;
                                    double moveFactor = (x - barScaleRect.left) / range;
                                    liveData.maxRange = liveData.minRange + (barScaleRect.width() / moveFactor);
                                }
                                invalidate((int) barGraphRect.left, (int) barGraphRect.top,
                                        (int) barGraphRect.right, (int) barGraphRect.bottom);
                                result = true;
                                break;

                            case 3:
                                // Moving right 20 px at 2 px per unit subtracts 10 from both
                                // bounds, so the bar and labels follow the finger.
                                double shift = (dragAnchor - x) / barPixelsPerUnit;
                                liveData.maxRange = liveData.maxRange + shift;
                                liveData.minRange = liveData.minRange + shift;
                                dragAnchor = x;
                                invalidate((int) barGraphRect.left, (int) barGraphRect.top,
                                        (int) barGraphRect.right, (int) barGraphRect.bottom);
                                result = true;
                                break;

                            default:
                                result = false;
                                break;
                        }
                    }
                    if (result) {
                        // Bit 2 makes the next draw rebuild the scales and, in graph mode, the
                        // grid path for the new range.
                        updateFlags |= 2;
                        invalidate();
                    }
                } else {
                    result = false;
                }
                break;
        }
        return result;
    }

    @Override
    public final boolean onDown(MotionEvent event) {
        return true;
    }

    @Override
    public final void onShowPress(MotionEvent event) {

    }

    @Override
    public final boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    public final boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public final void onLongPress(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // No drag starts while one is active, without data, or when bit 0x20 of the item's flags
        // is set.
        if (dragMode != 0 || liveData == null || (liveData.flags & 0x20) != 0) {
            return;
        }
        if (graphMode) {
            // In graph mode only the scale strip starts a drag; in bar mode either the name strip
            // or the bar strip does.
            if (!graphRect.contains(x, y)) {
                return;
            }
        } else {
            if (!(barPlotRect.contains(x, y) || barGraphRect.contains(x, y))) {
                return;
            }
        }
        ViewParent parent = getParent();
        if (parent != null) {
            // Stops a scrolling parent from taking over the moves that follow; this is undone on
            // up or cancel.
            parent.requestDisallowInterceptTouchEvent(true);
        }
        // The strip is split into thirds. The top third moves the maximum, the bottom third moves
        // the minimum and the middle shifts the range.
        if (graphMode) {
            float yThird = graphRect.height() / 3;
            if (y < graphRect.top + yThird) {
                dragMode = 2; // Max
            } else if (y > graphRect.bottom - yThird) {
                dragMode = 1; // Min
            } else {
                dragMode = 3; // Position
            }
            if (dragMode == 3) {
                dragAnchor = y;
            } else {
                // Inverts the plot mapping to get the value under the finger: with the bottom at
                // 200, minRange 0 and 2 px per unit, a press at y = 150 anchors 25.
                dragAnchor = liveData.minRange + (plotRect.bottom - y) / pixelsPerUnit;
            }
            invalidate((int) graphRect.left, (int) graphRect.top,
                (int) graphRect.right, (int) graphRect.bottom);
        } else {
            float xThird = barGraphRect.width() / 3;
            if (x > barGraphRect.right - xThird) {
                dragMode = 2; // Max
            } else if (x < barGraphRect.left + xThird) {
                dragMode = 1; // Min
            } else {
                dragMode = 3; // Position
            }
            if (dragMode == 3) {
                dragAnchor = x;
            } else {
                // Inverts the bar mapping: with the scale left at 60, minRange 0 and 2 px per
                // unit, a press at x = 110 anchors 25.
                dragAnchor = liveData.minRange +
                        (x - barScaleRect.left) /
                                barPixelsPerUnit;
            }
            invalidate((int) barPlotRect.left, (int) barPlotRect.top,
                (int) barPlotRect.right, (int) barPlotRect.bottom);
            invalidate((int) barGraphRect.left, (int) barGraphRect.top,
                (int) barGraphRect.right, (int) barGraphRect.bottom);
        }
        // Long-press haptic feedback confirms that the drag has started.
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    @Override
    public final boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * onMeasure reads graphModeHeight when the height is unspecified, so a new value needs a fresh
     * layout pass as well as a redraw.
     */
    public final void setGraphModeHeight(int height) {
        if (height != graphModeHeight) {
            graphModeHeight = height;
            updateFlags |= 1;
            requestLayout();
            invalidate();
        }
    }

    /**
     * Locks the view as UpdateTask does. Bits 1 and 2 rebuild everything for the new item,
     * including its name layout and scale.
     */
    public final void setLiveDataItem(ParameterFormatter item) {
        synchronized(this) {
            liveData = item;
            updateFlags |= 3;
            invalidate();
        }
    }

    /**
     * The two modes use different rectangles and preferred heights, so switching sets bit 1 and
     * requests a new layout.
     */
    public final void setGraphMode(boolean graphMode) {
        if (this.graphMode != graphMode) {
            synchronized(this) {
                this.graphMode = graphMode;
            }
            updateFlags |= 1;
            requestLayout();
            invalidate();
        }
    }

    /**
     * The int argument is compared with the float field. Bit 4 rebuilds pixelsPerDiv and the grid
     * at once, so the vertical grid keeps divisionWidth spacing.
     */
    public final void setMsPerdiv(int msPerDiv) {
        if (msPerDiv != this.msPerDiv) {
            this.msPerDiv = msPerDiv;
            updateFlags |= 4;
            updateDrawingObjects();
            invalidate();
        }
    }

    /**
     * Font size changes set bit 1 and are laid out at the next draw; setBarNameTextSize also
     * rebuilds at once.
     */
    public final void setBarValueTextSize(float size) {
        if (size != this.barValuePaint.getTextSize()) {
            this.barValuePaint.setTextSize(size);
            updateFlags |= 1;
            invalidate();
        }
    }

    public final void setBarNameTextSize(float size) {
        if (size != this.barNamePaint.getTextSize()) {
            this.barNamePaint.setTextSize(size);
            updateFlags |= 1;
            updateDrawingObjects();
            invalidate();
        }
    }

    public final void setBarUnitsTextSize(float size) {
        if (size != this.barUnitsPaint.getTextSize()) {
            this.barUnitsPaint.setTextSize(size);
            updateFlags |= 1;
            invalidate();
        }
    }

    public final void setBarScaleTextSize(float size) {
        if (size != this.scalePaint.getTextSize()) {
            this.scalePaint.setTextSize(size);
            updateFlags |= 1;
            invalidate();
        }
    }

    /**
     * Paint colors are read while drawing, so the new color shows on the next draw. Bit 4 here
     * only causes the graph-mode pixelsPerDiv and grid path to be rebuilt.
     */
    public final void setBarValueTextColor(int color) {
        if (color != this.barValuePaint.getColor()) {
            this.barValuePaint.setColor(color);
            updateFlags |= 4;
            invalidate();
        }
    }

    public final void setBarUnitsTextColor(int color) {
        if (color != this.barUnitsPaint.getColor()) {
            this.barUnitsPaint.setColor(color);
            updateFlags |= 4;
            invalidate();
        }
    }

    public final void setBarValueAndUnitsBkColor(int color) {
        if (color != this.barValueBkPaint.getColor()) {
            this.barValueBkPaint.setColor(color);
            updateFlags |= 4;
            invalidate();
        }
    }

    public final void setBarNameAndScaleBkColor(int color) {
        if (color != this.barNameBkPaint.getColor()) {
            this.barNameBkPaint.setColor(color);
            updateFlags |= 4;
            invalidate();
        }
    }

    public final void setBarNameTextColor(int color) {
        if (color != this.barNamePaint.getColor()) {
            this.barNamePaint.setColor(color);
            updateFlags |= 4;
            invalidate();
        }
    }

    public final void setBarScaleTextColor(int color) {
        if (color != this.scalePaint.getColor()) {
            this.scalePaint.setColor(color);
            updateFlags |= 4;
            invalidate();
        }
    }

    public final void setBarScaleTicksColor(int color) {
        if (color != this.scaleTicksPaint.getColor()) {
            this.scaleTicksPaint.setColor(color);
            updateFlags |= 4;
            invalidate();
        }
    }

    public final void setBarProgressColor(int color) {
        if (color != this.barProgressPaint.getColor()) {
            this.barProgressPaint.setColor(color);
            updateFlags |= 4;
            invalidate();
        }
    }

    public final void setGraphSurfaceBkColor(int color) {
        if (color != this.graphSurfaceBkPaint.getColor()) {
            this.graphSurfaceBkPaint.setColor(color);
            updateFlags |= 4;
            invalidate();
        }
    }

    public final void setGraphScaleTextColor(int color) {
        if (color != this.graphScalePaint.getColor()) {
            this.graphScalePaint.setColor(color);
            updateFlags |= 4;
            invalidate();
        }
    }

    public final void setGraphScaleBkColor(int color) {
        if (color != this.graphScaleBkPaint.getColor()) {
            this.graphScaleBkPaint.setColor(color);
            updateFlags |= 4;
            invalidate();
        }
    }

    /**
     * Sets both grid paints, so the dotted grid and the solid zero line keep the same color.
     */
    public final void setGraphGridColor(int color) {
        if (color != this.gridDashPaint.getColor()) {
            this.gridDashPaint.setColor(color);
            this.gridLinePaint.setColor(color);
            updateFlags |= 4;
            invalidate();
        }
    }

    public final void setGraphSubGridColor(int color) {
        // The sub-grid color is not applied
        this.gridDashPaint.getColor();
    }

    public final void setGraphNameTextColor(int color) {
        if (color != this.graphNamePaint.getColor()) {
            this.graphNamePaint.setColor(color);
            updateFlags |= 4;
            invalidate();
        }
    }

    public final void setGraphValueTextColor(int color) {
        if (color != this.graphValuePaint.getColor()) {
            this.graphValuePaint.setColor(color);
            updateFlags |= 4;
            invalidate();
        }
    }

    public final void setGraphUnitsTextColor(int color) {
        if (color != this.graphUnitsPaint.getColor()) {
            this.graphUnitsPaint.setColor(color);
            updateFlags |= 4;
            invalidate();
        }
    }

    public final void setGraphLineColor(int color) {
        if (color != this.graphLinePaint.getColor()) {
            this.graphLinePaint.setColor(color);
            updateFlags |= 4;
            invalidate();
        }
    }

    /**
     * Compares with the current width rounded up: a width of 5.25 px counts as 6, so asking for 6
     * changes nothing.
     */
    public final void setGraphLineSize(int size) {
        if (size != (int) Math.ceil(this.graphLinePaint.getStrokeWidth())) {
            this.graphLinePaint.setStrokeWidth(size);
            updateFlags |= 4;
            invalidate();
        }
    }

    /**
     * Transparency changes where gridRect starts, so bit 1 rebuilds the layout.
     */
    public final void setGraphScaleTransparent(boolean transparent) {
        if (transparent != scaleTransparent) {
            scaleTransparent = transparent;
            updateFlags |= 1;
            invalidate();
        }
    }

    /**
     * Runs on the timer thread. For each attached view it holds the instances lock and the view's
     * own lock, then calls postInvalidate, which may be called off the UI thread. Graph views are
     * redrawn every tick. Bar views are redrawn only when their item has samples, for the value
     * box and the bar strip.
     */
    static final class UpdateTask extends TimerTask {
        @Override
        public final void run() {
            synchronized(instances) {
                Iterator<LiveGraphView> iter = instances.iterator();
                while (iter.hasNext()) {
                    LiveGraphView graphView = iter.next();
                    synchronized (graphView) {
                        if (graphView.graphMode) {
                            graphView.postInvalidate((int) graphView.gridRect.top,
                                    (int) graphView.gridRect.top,
                                    (int) graphView.gridRect.right,
                                    (int) graphView.gridRect.bottom);
                        } else {
                            ParameterFormatter item = graphView.liveData;
                            if (item != null && item.count > 0) {
                                graphView.postInvalidate((int) graphView.barValueRect.top,
                                        (int) graphView.barValueRect.top,
                                        (int) graphView.barValueRect.right,
                                        (int) graphView.barValueRect.bottom);
                                graphView.postInvalidate((int) graphView.barGraphRect.top,
                                        (int) graphView.barGraphRect.top,
                                        (int) graphView.barGraphRect.right,
                                        (int) graphView.barGraphRect.bottom);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes the next graph draw take a fresh offset from its newest sample.
     */
    public static void resetTimeOffset() {
        timeOffsetSet = false;
    }
}
