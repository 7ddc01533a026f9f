/*
 * Draws one recorded data item as a scrolling line graph, with a value scale on the left, a dashed
 * time and value grid, the item name, and two time cursors whose span forms a selection, and turns
 * touches into scale and cursor edits. Setters and size changes OR bits into updateFlags.
 * updateDrawingObjects, run from onDraw, onSizeChanged, setMsPerdiv and the constructor,
 * recomputes only the rectangles, scales and grid path those bits cover, then clears them. onDraw
 * maps each cached sample with x = surfaceRect.left + (time - startTime) * pixelsPerTime and y =
 * plotRect.bottom - (value - rangeMin) * pixelsPerValue, and the touch handlers use the same
 * formulas in reverse. The gesture detector's onDown and onLongPress choose a touchMode through
 * handleTouch; onTouchEvent's move events act on that mode until up or cancel resets it, and
 * changes are reported through the listener interfaces.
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
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.melnovo.livedata.LiveRecorder;

/**
 * Acts as its own gesture listener so the detector's down and long-press callbacks reach
 * handleTouch; the scratch arrays declared static below are shared by every instance.
 */
final class GraphView extends View implements GestureDetector.OnGestureListener {
	// This color is used only as highlight of selection area on graph.
	private static final int SELECTION_COLOR = Color.rgb(50, 20, 120);
	private static final int SCALE_BG_COLOR = Color.rgb(70, 70, 70);
	private static final int SURFACE_BG_COLOR = Color.rgb(0, 0, 94);
	private static final int GRID_COLOR = Color.rgb(70, 70, 70);
	private static final int NAME_TEXT_COLOR = Color.rgb(230, 230, 230);

	/**
	 * Horizontal scale in pixels per time unit, set in updateLayout to divisionWidth /
	 * msPerDivision; e.g. 100 px per division at 1000 per division gives 0.1.
	 */
	float pixelsPerTime;
	/**
	 * Vertical scale in pixels per value unit: plotRect height divided by the item's value range;
	 * e.g. a 400 px plot over a range of 0 to 200 gives 2.
	 */
	private float pixelsPerValue;
	/**
	 * Pixel width of one time division; the constructor replaces it with 50 dp.
	 */
	private float    divisionWidth = 100;

	private RectF viewRect = new RectF();
	private RectF contentRect = new RectF();
	private RectF nameRect = new RectF();
	// Rect used to layout elements of the value scale
	private RectF gridRect = new RectF();
	// gridRect inset vertically by the scale font line spacing
	private RectF plotRect = new RectF();
	// Rect used to layout surface with actual plot
	RectF surfaceRect = new RectF();
	private float labelPadding = 5;
	/**
	 * Value of the first grid step used by the scale and grid loops: niceMin from AxisScale, or
	 * rangeMin for small quantized ranges.
	 */
	private float scaleTop;
	/**
	 * Upper end of the item's range; onDraw checks it together with scaleTop to choose the K or M
	 * label suffix.
	 */
	private float maxValue;
	/**
	 * Value distance between neighbouring grid lines and scale labels.
	 */
	private float gridStepValue = 100;
	private StaticLayout nameLayout;
	/**
	 * Horizontal pixels moved since the previous move event of a cursor drag; reset to 0 when a
	 * cursor is grabbed.
	 */
	float dragDelta;

	private Rect        scaleTextBounds = new Rect();

	/**
	 * Scratch buffers reused by onDraw. linePoints holds up to 1024 segments as x0,y0,x1,y1, and
	 * pointCoords up to 2048 x,y dots; when either fills, the current batch is drawn and a new one
	 * begins.
	 */
	private static float  linePoints[] = new float[4096];
	private static float  pointCoords[] = new float[4096];

	/**
	 * Per-cursor results of the sample scan in onDraw: whether a sample was found for the cursor,
	 * plus that sample's value and y pixel.
	 */
	private static boolean cursorDrawn[] = new boolean[2];
	private static double  cursorDrawValues[] = new double[2];
	private static float   cursorDrawY[] = new float[2];
	private static RectF   selectionRect = new RectF();
	private static Rect    labelBounds = new Rect();

	private float nameTextSize = 10;
	private Paint scaleTextPaint = new Paint();
	private Paint scaleBkPaint = new Paint();
	private Paint surfacePaint = new Paint();
	private Paint selectionPaint = new Paint();
	private Paint subGridPaint = new Paint();
	private Paint gridPaint = new Paint();
	private TextPaint nameTextPaint = new TextPaint();
	private Paint linePaint = new Paint();
	private Paint handlePaint = new Paint();
	private Paint cursorPaint = new Paint();
	private TextPaint valueTextPaint = new TextPaint();
	private Paint cursorTextPaint = new Paint();
	private Paint markerPaint = new Paint();

	private boolean scaleTransparent;

	private Path linePath = new Path();
	private Path gridPath = new Path();

	private RepeatTask autoScroller;

	private GestureDetector gestureDetector;

	private TimeSpanChangedListener     timeSpanListener;
	CursorMovedListener         cursorMovedListener;
	ScrollTrimListener          scrollTrimListener;
	private SelectionModeChangedListener selectionModeListener;

	/**
	 * Bits of updateFlags, each marking which derived layout values are stale; UPDATE_ALL sets
	 * every bit so the first pass recomputes everything.
	 */
	private static final int UPDATE_RECT_PADDING = 1;
	private static final int UPDATE_RANGE = 2;
	private static final int UPDATE_TIME = 4;
	private static final int UPDATE_ALL = 0xFF;
	private int updateFlags;

	/**
	 * Current gesture: 0 when idle, otherwise one of the constants below. VR_TOUCH drags the range
	 * minimum, HR_TOUCH the maximum and VD_TOUCH shifts the whole range; CURSOR_TOUCH and
	 * SELECT_TOUCH move a cursor.
	 */
	int touchMode = 0;
	private static final int VR_TOUCH = 1;
	private static final int HR_TOUCH = 2;
	private static final int VD_TOUCH = 3;
	static final int CURSOR_TOUCH = 4;
	static final int SELECT_TOUCH = 5;
	/**
	 * For VD_TOUCH, the last touch y in pixels; for HR_TOUCH and VR_TOUCH, the data value under
	 * the finger when the drag began.
	 */
	private double   dragAnchor;
	private float    dragStartX;
	/**
	 * Index, 0 or 1, of the cursor being dragged.
	 */
	int              selectedCursor;
	private int graphHeight = 300;
	/**
	 * Positions of the two cursors, in the same time units as startTime and the sample times;
	 * clampCursors keeps them within 0 to totalTime - 1.
	 */
	double[] cursorValues = new double[2];
	private float msPerDivision = 1000;
	private int totalTime;
	/**
	 * Set when a cursor drag moves at least one pixel, or when a touch starts on cursors that
	 * already span a selection; while it is set, a long press does not switch to selection mode.
	 */
	private boolean cursorDragged;
	private LiveItemFormatter recDataItem;

	/**
	 * Time shown at surfaceRect.left; every x computation subtracts it.
	 */
	int startTime;
	private final boolean initFlag = false;
	private int valueDecimals;

	/**
	 * Sizes come from dp and pt so the graph follows screen density. Long press stays off until
	 * onDown accepts a touch. The closing full update runs while the view still has zero size, so
	 * it only sets viewRect and contentRect, and onSizeChanged repeats the layout later.
	 */
	GraphView(Context context) {
		super(context);

		divisionWidth = UiUtils.dipToPxFloat(context, 50);

		handlePaint.setStyle(Paint.Style.FILL);
		handlePaint.setColor(Color.RED);
		handlePaint.setStrokeWidth(UiUtils.ptToPx(getContext(), 1));

		scaleTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		scaleTextPaint.setTextSize(UiUtils.ptToPx(getContext(), 7));
		scaleTextPaint.setColor(Color.WHITE);
		scaleTextPaint.setTextAlign(Paint.Align.RIGHT);

		scaleBkPaint.setColor(SCALE_BG_COLOR);

		surfacePaint.setColor(SURFACE_BG_COLOR);

		selectionPaint.setColor(SELECTION_COLOR);

		gridPaint.setColor(GRID_COLOR);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeWidth(1);

		// The sub grid copies the grid paint, then dashes it with 1 px marks separated by 4 dp
		// gaps.
		subGridPaint.set(gridPaint);
		subGridPaint.setPathEffect(
			new DashPathEffect(
				new float[] { 1, UiUtils.dipToPxFloat(context, 4) }, 0));

		nameTextSize = UiUtils.ptToPx(context, 9);
		nameTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		nameTextPaint.setColor(NAME_TEXT_COLOR);
		nameTextPaint.setTextAlign(Paint.Align.LEFT);
		nameTextPaint.setTextSize(nameTextSize);

		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeCap(Paint.Cap.SQUARE);
		linePaint.setStrokeWidth(UiUtils.dipToPxFloat(getContext(), 2));
		linePaint.setColor(Color.GREEN);

		cursorPaint.setStyle(Paint.Style.STROKE);
		cursorPaint.setStrokeWidth(1);
		cursorPaint.setColor(Color.YELLOW);
		cursorPaint.setPathEffect(
			new DashPathEffect(
				new float[] { UiUtils.dipToPxFloat(context, 4),
					UiUtils.dipToPxFloat(context, 4) }, 0));

		valueTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		valueTextPaint.setColor(Color.GREEN);
		valueTextPaint.setTextAlign(Paint.Align.LEFT);
		valueTextPaint.setTextSize(UiUtils.ptToPx(context, 9));

		cursorTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		cursorTextPaint.setColor(Color.BLACK);
		cursorTextPaint.setTextAlign(Paint.Align.LEFT);
		cursorTextPaint.setTextSize(UiUtils.ptToPx(context, 9));
		// Wide, slightly transparent black outline drawn under the value text so cursor labels
		// stay legible over the plot.
		cursorTextPaint.setStyle(Paint.Style.STROKE);
		cursorTextPaint.setAlpha(200);
		cursorTextPaint.setStrokeWidth(UiUtils.dipToPxFloat(context, 5));

		markerPaint.setColor(Color.RED);

		gestureDetector = new GestureDetector(getContext(), this);
		gestureDetector.setIsLongpressEnabled(false);

		updateFlags = UPDATE_ALL;
		updateDrawingObjects();
	}

	public final void setOnGraphTimeSpanChangedListener(
			TimeSpanChangedListener listener) {
		timeSpanListener = listener;
	}

	public final void setOnCursorMovedListner(
			CursorMovedListener listener) {
		cursorMovedListener = listener;
	}

	public final void setOnWantScrollForCursorTrimListener(
			ScrollTrimListener listener) {
		scrollTrimListener = listener;
	}

	public final void setOnSelectionModeChangedListener(
			SelectionModeChangedListener listener) {
		selectionModeListener = listener;
	}

	/**
	 * Recomputes derived layout for the bits in updateFlags, in the order each step depends on:
	 * rectangles first, then the name layout sized to nameRect, the time scale, the value scale
	 * from plotRect, the grid path from both scales, and finally the time span report.
	 */
	private void updateLayout() {
		if ((updateFlags & UPDATE_RECT_PADDING) != 0) {
			// The scale column is as wide as the sample text "0.00000" plus labelPadding, which
			// reserves room for labels of that length.
			scaleTextPaint.getTextBounds("0.00000", 0, 7, scaleTextBounds);
			float textWidth = scaleTextBounds.width();
			gridRect.set(contentRect.left, contentRect.top,
					contentRect.left + textWidth + labelPadding,
					contentRect.bottom);

			plotRect.set(gridRect);
			// Insets top and bottom by the font's recommended line spacing so the labels at both
			// ends of the range are not cut off by the column edges.
			plotRect.inset(0, scaleTextPaint.getFontMetrics(null));

			surfaceRect.set(contentRect);
			// With an opaque scale the plot starts to the right of the label column; with a
			// transparent one the plot spans the full content width and the labels are drawn over
			// it.
			if (!scaleTransparent) {
				surfaceRect.left = gridRect.right;
			}

			// The name area is the top quarter of the surface, starting at the right edge of the
			// label column.
			nameRect.set(gridRect.right, surfaceRect.top,
					surfaceRect.right, surfaceRect.top + surfaceRect.height() / 4);
		}

		if (recDataItem != null) {
			if ((updateFlags & UPDATE_RECT_PADDING) != 0) {
				float nameFontSize = nameTextSize;
				boolean fits;

				// Shrinks the name font by a factor of 1.2 per pass until the label wraps to at
				// most two lines, or until a size below 8 px has been tried; e.g. 24 px wrapping
				// to three lines is retried at 20 px. The layout kept is the one built at the last
				// size tested.
				do {
					nameTextPaint.setTextSize(nameFontSize);

					// Item label is "<name>, <units>", built once and cached
					LiveItemFormatter item = recDataItem;
					if (item.itemLabel == null) {
						LiveRecorder recorder = item.recorder;
						// Reading the name or units from the recorder needs a live native handle;
						// a handle of 0 throws IllegalStateException.
						if (recorder.nativeHandle == 0L) {
							throw new IllegalStateException();
						}
						String name = String.valueOf(
								LiveRecorder.GetItemName(recorder.nativeHandle, item.itemIndex));
						StringBuilder label = new StringBuilder(name).append(", ");
						if (item.recorder.nativeHandle == 0L) {
							throw new IllegalStateException();
						}
						item.itemLabel = label.append(
								LiveRecorder.GetItemUnits(item.recorder.nativeHandle, item.itemIndex)).toString();
					}

					nameLayout = new StaticLayout(
							item.itemLabel, nameTextPaint,
							(int) nameRect.width(),
							Layout.Alignment.ALIGN_CENTER, 1, 0, true);

					fits = nameFontSize < 8 || nameLayout.getLineCount() <= 2;
					nameFontSize /= 1.2f;
				} while (!fits);
			}
		}

		if ((updateFlags & (UPDATE_RECT_PADDING | UPDATE_TIME)) != 0) {
			pixelsPerTime = divisionWidth / msPerDivision;
		}

		if (recDataItem != null) {
			if ((updateFlags & (UPDATE_RECT_PADDING | UPDATE_RANGE)) != 0) {
				pixelsPerValue = (float) (plotRect.height() / (recDataItem.rangeMax - recDataItem.rangeMin));

				// Quantized items with fewer than 32 steps get one grid line per value.
				// gridStepValue is plotRect height over the range, divided by that same ratio, so
				// it works out to 1; labels start at rangeMin and show no decimals.
				if (recDataItem.quantized
						&& (recDataItem.rangeMax - recDataItem.rangeMin < 32)) {
					gridStepValue = (float) (plotRect.height() / (recDataItem.rangeMax - recDataItem.rangeMin)) / pixelsPerValue;
					scaleTop = (float) recDataItem.rangeMin;
					maxValue = (float) recDataItem.rangeMax;
					valueDecimals = 0;
				} else {
					// Allows AxisScale at most one tick per three label heights, and never fewer
					// than 3; e.g. a 300 px plot with 10 px text allows 10.
					float maxNumTicks = Math.max(3, plotRect.height() / (scaleTextBounds.height() * 3));
					AxisScale scale = new AxisScale(recDataItem.rangeMin, recDataItem.rangeMax, maxNumTicks);
					gridStepValue = (float) scale.interval;
					scaleTop = (float) scale.niceMin;
					maxValue = (float) recDataItem.rangeMax;
					// Decimals follow the size of the grid step: a step of 0.05 gives -floor(-1.3)
					// = 2 decimals, while a step of 20 gives -1, which is raised to 0.
					valueDecimals =
							(int) Math.max(0, -Math.floor(Math.log10(scale.interval)));
				}
			}
		}

		if (recDataItem != null) {
			if ((updateFlags & (UPDATE_RECT_PADDING | UPDATE_RANGE | UPDATE_TIME)) != 0) {
				buildGridPath();
			}
		}

		// Reports how much time fits on the surface as width / pixelsPerTime; e.g. 600 px at 0.1
		// px per unit reports 6000. With a zero scale it reports 0 instead of dividing by zero.
		if ((updateFlags & (UPDATE_RECT_PADDING | UPDATE_TIME)) != 0
				&& timeSpanListener != null) {
			timeSpanListener.onTimeSpanChanged((int)
					((pixelsPerTime > 0 ? surfaceRect.width() / pixelsPerTime : 0)));
		}
	}

	/**
	 * Rebuilds gridPath from the current scales: a vertical line at each division to the right of
	 * surfaceRect.left, and a horizontal line at each value step that falls inside gridRect.
	 * pixelsPerTime, pixelsPerValue, scaleTop and gridStepValue must already be current.
	 */
	private void buildGridPath() {
		if (recDataItem == null) {
			return;
		}
		// Once pixelsPerTime is derived, xStep equals divisionWidth; the first line is one
		// division in, so no line sits on the left edge.
		float xStep = msPerDivision * pixelsPerTime;
		float xpos = surfaceRect.left + xStep;
		gridPath.reset();
		for (; xpos < surfaceRect.right; xpos += xStep) {
			gridPath.moveTo(xpos, surfaceRect.top);
			gridPath.lineTo(xpos, surfaceRect.bottom);
		}

		if (recDataItem != null) {
			// Starts one step below scaleTop and walks upward; e.g. rangeMin 0, scaleTop 0 and a
			// step of 10 begin at plotRect.bottom + 10 * pixelsPerValue, and that line is drawn
			// only if it still lies inside gridRect.
			for (float ypos = (float)
							(plotRect.bottom -
									pixelsPerValue * (scaleTop - recDataItem.rangeMin - gridStepValue));
			     ypos >= gridRect.top; ypos -= gridStepValue * pixelsPerValue) {
				if (ypos <= gridRect.bottom) {
					gridPath.moveTo(surfaceRect.left, ypos);
					gridPath.lineTo(surfaceRect.right, ypos);
				}
			}
		}
	}

	/**
	 * Applies pending updateFlags: a padding change refreshes viewRect and contentRect from the
	 * view size, and updateLayout runs only when contentRect has area. The flags are cleared
	 * either way, so a change made while the view has no area is dropped until a later call sets
	 * the bits again, as onSizeChanged does.
	 */
	private void updateDrawingObjects() {
		if (updateFlags != 0) {
			if ((updateFlags & UPDATE_RECT_PADDING) != 0) {
				viewRect.set(
						getPaddingLeft(),
						getPaddingTop(),
						getWidth() - getPaddingRight(),
						getHeight() - getPaddingBottom());
				contentRect.set(viewRect);
			}

			if (!contentRect.isEmpty()) {
				updateLayout();
			}

			updateFlags = 0;
		}
	}

	/**
	 * Keeps both cursors within 0 to totalTime - 1, testing the upper bound first; with totalTime
	 * 0, a cursor is set to -1 and then raised to 0.
	 */
	final void clampCursors() {
		for (int c = 0; c <= 1; c++) {
			if (cursorValues[c] >= totalTime) {
				cursorValues[c] = totalTime - 1;
			}
			if (cursorValues[c] < 0) {
				cursorValues[c] = 0;
			}
		}
	}

	/**
	 * Scrolling moves only the plot, so only the surface area is invalidated and the value scale
	 * keeps its drawing.
	 */
	public final void setStartTime(int time) {
		if (time == startTime) {
			return;
		}

		startTime = time;
		invalidate((int) surfaceRect.left, (int) surfaceRect.top,
				(int) surfaceRect.right, (int) surfaceRect.bottom);
	}

	/**
	 * Draws a cursor's value beside its line at height y. The text starts at the cursor's x and
	 * flips to end there when it would pass surfaceRect.right; it is shifted down or up to stay
	 * inside the surface. The label is drawn twice at the same spot, outline first and then fill.
	 */
	private void drawCursorLabel(Canvas canvas, double cursorTime,
								 float y, double value) {
		// The outline stroke width also serves as the padding around the text.
		int textpad = Math.round(cursorTextPaint.getStrokeWidth());

		// The cursor value text is cached until the value or the precision changes
		LiveItemFormatter item = recDataItem;
		int decimals = item.cursorDecimals;
		// Reformats only when the value or the decimals differ from the cached ones; quantized
		// items format the value as an int.
		if (item.cachedValue != value || item.cachedDecimals != decimals) {
			item.valueText.delete(0, item.valueText.length());
			if (item.quantized) {
				item.appendQuantized(item.valueText, (int) value);
			} else {
				LiveItemFormatter.appendNumber(item.valueText, value, decimals);
			}
			item.cachedValue = value;
			item.cachedDecimals = decimals;
		}
		String labelText = item.valueText.toString();
		y = Math.round(y);

		cursorTextPaint.getTextBounds(labelText, 0, labelText.length(),
				labelBounds);
		// Grows the text bounds by the padding, then places the box with its bottom-left corner at
		// the cursor's x and at y.
		labelBounds.inset(-textpad, -textpad);
		labelBounds.offsetTo(
				(int) (surfaceRect.left + ((cursorTime - startTime) * pixelsPerTime)),
				(int) (y - labelBounds.height()));

		float x;
		// The flip moves the label left by its own width and right-aligns it, so both paints'
		// alignment is set here on every call.
		if (labelBounds.right > surfaceRect.right) {
			labelBounds.offset(-labelBounds.width(), 0);
			x = labelBounds.right - textpad;

			cursorTextPaint.setTextAlign(Paint.Align.RIGHT);
			valueTextPaint.setTextAlign(Paint.Align.RIGHT);
		} else {
			x = labelBounds.left + textpad;

			cursorTextPaint.setTextAlign(Paint.Align.LEFT);
			valueTextPaint.setTextAlign(Paint.Align.LEFT);
		}

		// A box crossing the surface top is moved down to it; one crossing the bottom is moved up
		// to it.
		if (labelBounds.top < surfaceRect.top) {
			labelBounds.offsetTo(
					labelBounds.left,
					(int) (surfaceRect.top));
		} else if (labelBounds.bottom > surfaceRect.bottom) {
			labelBounds.offsetTo(
					labelBounds.left,
					(int) surfaceRect.bottom - labelBounds.height());
		}

		// The baseline sits one padding above the bottom of the box.
		y = labelBounds.bottom - textpad;

		canvas.drawText(labelText, x, y, cursorTextPaint);
		canvas.drawText(labelText, x, y, valueTextPaint);
	}

	/**
	 * Draws back to front: scale background and surface, the drag handle, scale labels, selection
	 * band, grid paths, zero line and item name, then, inside a clip to surfaceRect, the data line
	 * with dots, cursor labels and cursor lines. Pending layout is applied first, so setters that
	 * only set flags take effect here.
	 */
	@Override
	protected final void onDraw(Canvas canvas) {
		if (recDataItem == null) {
			return;
		}

		if (canvas.getHeight() <= 0 || canvas.getWidth() <= 0) {
			return;
		}

		updateDrawingObjects();

		if (contentRect.isEmpty()) {
			return;
		}

		if (!scaleTransparent) {
			canvas.drawRect(gridRect, scaleBkPaint);
		}

		canvas.drawRect(surfaceRect, surfacePaint);

		// While a range drag is active, a red bar marks the third of the scale being dragged: the
		// bottom for the minimum, the top for the maximum and the middle for a shift.
		if (touchMode == VR_TOUCH ||
				touchMode == HR_TOUCH ||
				touchMode == VD_TOUCH) {
			// Insets the bar by half its stroke, at least 1 px, so the column's left edge does not
			// cut it.
			float allowance = Math.max(1, handlePaint.getStrokeWidth() / 2);
			float overhang = gridRect.height() / 3;
			float topPos = Float.NaN;
			float bottomPos = Float.NaN;

			if (touchMode == VR_TOUCH) {
				topPos = gridRect.bottom - overhang;
				bottomPos = gridRect.bottom;
			} else if (touchMode == HR_TOUCH) {
				topPos = gridRect.top;
				bottomPos = gridRect.top + overhang;
			} else if (touchMode == VD_TOUCH) {
				topPos = gridRect.top + overhang;
				bottomPos = gridRect.bottom - overhang;
			}

			canvas.drawLine(gridRect.left + allowance, topPos,
					gridRect.left + allowance, bottomPos, handlePaint);
		}

		// The label walk matches buildGridPath: it starts one step below scaleTop and rises by
		// gridStepValue. A label is drawn only if it fits wholly inside gridRect and, for
		// quantized items, only if its value lies within the item's range.
		float yPos = (float) (plotRect.bottom - pixelsPerValue * (scaleTop -
				recDataItem.rangeMin - gridStepValue));
		float valuePos = scaleTop - gridStepValue;
		float scaleHeight = scaleTextBounds.height();
		while (yPos >= gridRect.top) {
			if ((!recDataItem.quantized ||
					(valuePos >= recDataItem.rangeMin &&
							valuePos <= recDataItem.rangeMax)) &&
					(yPos + scaleHeight / 2) <= gridRect.bottom &&
					(yPos - scaleHeight / 2) >= gridRect.top) {
				StringBuffer s = LiveItemFormatter.sharedBuffer;
				s.delete(0, s.length());
				if (recDataItem.quantized) {
					recDataItem.appendQuantized(s, (int) valuePos);
				} else {
					// Large ranges are shown in thousands (K) or millions (M)
					double scaleValue = valuePos;
					int decimals = valueDecimals;
					char suffix = 0;
					// Near-zero values print as a plain 0. When the range reaches 1e7 or 10000 in
					// either direction, values are divided down and decimals cut by 6 or 3, never
					// below 0; e.g. maxValue 25000, value 15000 and 0 decimals print as 15K.
					if (scaleValue < 1e-7 && scaleValue > -1e-7) {
						scaleValue = 0;
						decimals = 0;
					} else if (maxValue >= 1e7 || scaleTop <= -1e7) {
						decimals -= 6;
						scaleValue /= 1e6;
						suffix = 'M';
					} else if (maxValue >= 10000 || scaleTop <= -10000) {
						decimals -= 3;
						scaleValue /= 1000;
						suffix = 'K';
					}
					if (decimals < 0) {
						decimals = 0;
					}
					LiveItemFormatter.appendNumber(s, scaleValue, decimals);
					if (suffix != 0) {
						s.append(suffix);
					}
				}
				canvas.drawText(s, 0, s.length(),
						gridRect.right - labelPadding, yPos - scaleTextBounds.top / 2,
						scaleTextPaint);
			}

			valuePos += gridStepValue;
			yPos -= gridStepValue * pixelsPerValue;
		}

		// A selection band is drawn only when the cursors are at least one time unit apart.
		if (isFarApart(cursorValues[0], cursorValues[1])) {
			float sx = (float) (surfaceRect.left + ((cursorValues[0] - startTime) * pixelsPerTime));
			float ex = (float) (surfaceRect.left + ((cursorValues[1] - startTime) * pixelsPerTime));

			// Selection rectangle spans both cursors, clamped by surfaceRect
			selectionRect.set(surfaceRect);
			if (ex > sx) {
				selectionRect.left = sx;
				selectionRect.right = ex;
			} else {
				selectionRect.left = ex;
				selectionRect.right = sx;
			}
			// Nothing is drawn when the band lies wholly outside the surface.
			if (selectionRect.intersect(surfaceRect)) {
				canvas.drawRect(selectionRect, selectionPaint);
			}
		}

		canvas.drawPath(linePath, subGridPaint);
		canvas.drawPath(gridPath, subGridPaint);

		if (recDataItem != null) {
			// The y of value 0 is plotRect.bottom + rangeMin * pixelsPerValue; e.g. rangeMin -50
			// at 2 px per unit puts it 100 px above the bottom. The solid line is drawn only when
			// that y lies on the surface.
			float zeroLine = plotRect.bottom - (float) (-recDataItem.rangeMin * pixelsPerValue);
			if (zeroLine <= surfaceRect.bottom && zeroLine >= surfaceRect.top) {
				canvas.drawLine(surfaceRect.left, zeroLine, surfaceRect.right,
						zeroLine, gridPaint);
			}
		}

		// StaticLayout draws at the canvas origin, so the canvas is shifted to nameRect and then
		// shifted back.
		canvas.translate(nameRect.left, nameRect.top);
		nameLayout.draw(canvas);
		canvas.translate(-nameRect.left, -nameRect.top);

		canvas.save();
		// The clip keeps line segments, dots and labels of off-screen samples from spilling onto
		// the scale or the padding.
		canvas.clipRect(surfaceRect);

		float minYValue = (float) recDataItem.rangeMin;

		int size = recDataItem.valueCount;
		int index = 0;
		float x, y;

		// When the cursors are less than one unit apart, only cursor 0 is tracked and drawn.
		int maxcursor = (isFarApart(cursorValues[0], cursorValues[1]) ? 1 : 0);
		for (int c = 0; c <= maxcursor; c++) {
			cursorDrawn[c] = false;
		}

		index = 0;
		// The outer loop picks a defined start sample. The inner loop chains the following samples
		// into segments until the data ends, x passes the right edge or a buffer fills; the batch
		// is then drawn and the outer loop resumes.
		while (size > 0) {
			int time = recDataItem.indexCache[index];
			double value = recDataItem.valueCache[index];
			x = surfaceRect.left + (time - startTime) * pixelsPerTime;
			y = plotRect.bottom - (float) (value - minYValue) * pixelsPerValue;

			size -= 1;
			index += 1;

			// -1 marks an undefined sample
			if (time == -1) {
				continue;
			}

			int lineIndex = 0;
			pointCoords[0] = x;
			pointCoords[1] = y;
			int pointIndex = 2;

			// Samples at least this far apart in time are also marked with a dot; the limit is 16
			// stroke widths converted to time, so a 2 px stroke at 0.1 px per unit gives 320.
			double threshold = (16 * linePaint.getStrokeWidth()) / pixelsPerTime;

			// A lone last sample has no segment, so any cursor at or after its time takes its
			// value and gets a label here.
			if (size == 0) {
				for (int c = 0; c <= maxcursor; c++) {
					if (cursorValues[c] >= time) {
						cursorDrawn[c] = true;
						cursorDrawValues[c] = value;
						cursorDrawY[c] = y;
						drawCursorLabel(canvas, cursorValues[c], y, value);
					}
				}
			}

			while (size > 0 && x < surfaceRect.right &&
					lineIndex <= linePoints.length - 4 &&
					pointIndex <= pointCoords.length - 2) {

				int nextTime = recDataItem.indexCache[index];
				double nextValue = recDataItem.valueCache[index];
				float nx = surfaceRect.left + (nextTime - startTime) * pixelsPerTime;
				float ny = plotRect.bottom - (float) (nextValue - minYValue) * pixelsPerValue;

				size -= 1;
				index += 1;

				if (nextTime == -1) {
					continue;
				}

				// A cursor between two samples takes the earlier sample's value and y, holding
				// that value like a step; a cursor exactly on the later sample takes the later
				// one. Once cursorDrawn is set, the cursor is not matched again during this draw.
				for (int c = 0; c <= maxcursor; c++) {
					if (!cursorDrawn[c]) {
						if (cursorValues[c] >= time &&
								cursorValues[c] < nextTime) {
							cursorDrawn[c] = true;
							cursorDrawValues[c] = value;
							cursorDrawY[c] = y;
						} else if (cursorValues[c] == nextTime) {
							cursorDrawn[c] = true;
							cursorDrawValues[c] = nextValue;
							cursorDrawY[c] = ny;
						}
					}
				}

				// Sparse gaps get a dot at the next sample; when the first gap is dense, resetting
				// pointIndex also drops the dot for the start sample.
				if (nextTime >= time + threshold) {
					pointCoords[pointIndex] = nx;
					pointCoords[pointIndex + 1] = ny;
					pointIndex += 2;
				} else if (pointIndex == 2) {
					pointIndex = 0;
				}

				linePoints[lineIndex] = x;
				linePoints[lineIndex + 1] = y;
				linePoints[lineIndex + 2] = nx;
				linePoints[lineIndex + 3] = ny;

				lineIndex += 4;
				x = nx;
				y = ny;
				value = nextValue;
				time = nextTime;
			}

			if (lineIndex > 0) {
				canvas.drawLines(linePoints, 0, lineIndex, linePaint);
			}
			if (pointIndex > 0) {
				// Dots use the line paint at four times its stroke width, which is restored
				// afterwards so later segments keep their width.
				float oldwidth = linePaint.getStrokeWidth();
				linePaint.setStrokeWidth(4 * oldwidth);
				canvas.drawPoints(pointCoords, 0, pointIndex, linePaint);
				linePaint.setStrokeWidth(oldwidth);
			}

			for (int c = 0; c <= maxcursor; c++) {
				if (cursorDrawn[c]) {
					drawCursorLabel(canvas, cursorValues[c], cursorDrawY[c], cursorDrawValues[c]);
				}
			}
		}

		for (int c = 0; c <= maxcursor; c++) {
			if (cursorDrawn[c]) {
				drawCursorLabel(canvas, cursorValues[c], cursorDrawY[c], cursorDrawValues[c]);
			}
		}

		// A cursor line is drawn only when its x lies within half a pixel of the surface edges.
		for (int c = 0; c <= maxcursor; c++) {
			float cpos =
					(float) (surfaceRect.left + (cursorValues[c] - startTime) * pixelsPerTime);

			if (cpos - surfaceRect.left >= (-0.5) && cpos - surfaceRect.right <= 0.5) {
				canvas.drawLine(cpos, surfaceRect.top, cpos,
						surfaceRect.bottom, cursorPaint);
			}
		}
		canvas.restore();
	}

	/**
	 * Takes the size the parent gives; with no constraint, width falls back to 240 px and height
	 * to graphHeight.
	 */
	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);

		int width = specWidthMode == MeasureSpec.UNSPECIFIED ? 240 :
				MeasureSpec.getSize(widthMeasureSpec);

		int height = specHeightMode == MeasureSpec.UNSPECIFIED ?
				graphHeight : MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	/**
	 * A new size means new rectangles, so the padding bit is set and the layout is applied at
	 * once.
	 */
	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		updateFlags |= UPDATE_RECT_PADDING;
		updateDrawingObjects();
	}

	/**
	 * Treats cursors less than one time unit apart as one; e.g. 10.0 and 10.6 are not far apart,
	 * but 10.0 and 11.0 are.
	 */
	public static boolean isFarApart(double value1, double value2) {
		return Math.abs(value1 - value2) >= 1;
	}

	/**
	 * Uses the same mapping as onDraw to turn a cursor's time into an x pixel.
	 */
	final float getCursorX(int c) {
		return (float) (surfaceRect.left + (cursorValues[c] - startTime) * pixelsPerTime);
	}

	// The edge zone where a dragged cursor scrolls the graph: the cursor's hit radius.
	final float getEdgeSensitivity() {
		return UiUtils.dipToPxFloat(getContext(), 20);
	}

	/**
	 * Returns the first cursor whose x lies within 20 dp of the given x, checking cursor 0 first,
	 * so cursor 0 wins where the two overlap; returns -1 when neither is near.
	 */
	public final int cursorAt(float x) {
		float cursorRadius = UiUtils.dipToPxFloat(getContext(), 20);
		for (int i = 0; i <= 1; i++) {
			float xPos =
					(float) (surfaceRect.left + (cursorValues[i] - startTime) * pixelsPerTime);
			if (x >= xPos - cursorRadius && x <= xPos + cursorRadius) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Decides what a touch starts; pressed is false from onDown and true from onLongPress. The
	 * scale column counts as a range handle only for non-quantized items, and only when x is more
	 * than 20 dp from both cursors; otherwise a cursor hit is tried. Returns false when neither is
	 * hit, leaving the touch to other views.
	 */
	private boolean handleTouch(float x, float y, boolean pressed) {
		if (recDataItem == null) {
			return false;
		}

		boolean overVrange = false;
		int overCursor = -1;

		if (!recDataItem.quantized) {
			float cursorRadius = UiUtils.dipToPxFloat(getContext(), 20);
			for (int i = 0; i <= 1; i++) {
				float xPos =
						(float) (surfaceRect.left + (cursorValues[i] - startTime) * pixelsPerTime);
				if (x >= xPos - cursorRadius && x <= xPos + cursorRadius) {
					overVrange = false;
					break;
				} else {
					overVrange = gridRect.contains(x, y);
				}
			}
		}

		if (!overVrange) {
			overCursor = cursorAt(x);
		}

		// A plain down on the scale is accepted without choosing a mode; the range drag begins
		// only on a long press.
		if (overVrange && !pressed) {
			return true;
		}

		if (overVrange || overCursor != -1) {
			if (getParent() != null) {
				// Stops parent views from taking over the gesture; onTouchEvent releases this
				// again on up or cancel.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		} else {
			return false;
		}

		if (overVrange) {
			// The column is split into thirds: the top one edits the maximum, the bottom one the
			// minimum, and the middle one shifts the range.
			float ovThreshold = gridRect.height() / 3;
			if (y < gridRect.top + ovThreshold) {
				touchMode = HR_TOUCH;
			} else if (y > gridRect.bottom - ovThreshold) {
				touchMode = VR_TOUCH;
			} else {
				touchMode = VD_TOUCH;
			}

			if (touchMode == VD_TOUCH) {
				dragAnchor = y;
			} else {
				// Stores the data value under the finger; e.g. rangeMin 0, plotRect.bottom 400, y
				// 240 and 2 px per unit give 80.
				dragAnchor = recDataItem.rangeMin +
						(plotRect.bottom - y) / pixelsPerValue;
			}

			invalidate((int) gridRect.left, (int) gridRect.top,
					(int) gridRect.right, (int) gridRect.bottom);

			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		} else if (overCursor != -1) {
			selectedCursor = overCursor;
			dragStartX = x;
			dragDelta = 0;

			// A long press on a cursor enters selection mode unless that cursor has already been
			// dragged; a plain down enters it only when the cursors already span a selection.
			if (pressed) {
				if (!cursorDragged) {
					performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					touchMode = SELECT_TOUCH;
				}
			} else {
				if (isFarApart(cursorValues[0], cursorValues[1])) {
					cursorDragged = true;
					touchMode = SELECT_TOUCH;
				} else {
					cursorDragged = false;
					touchMode = CURSOR_TOUCH;
				}
			}
		}

		if (selectionModeListener != null) {
			selectionModeListener.onSelectionModeChanged(touchMode == SELECT_TOUCH);
		}

		return true;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// The detector runs first, so on ACTION_DOWN its onDown call has already set touchMode
		// before the switch below runs; move events then act on that mode.
		boolean consumed = gestureDetector.onTouchEvent(event);

		final int action = event.getAction();
		float x = event.getX();
		float y = event.getY();

		switch (action) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				// Ends any gesture: stops the auto scroller, lets parents intercept again, redraws
				// the scale and surface to remove the handle bar, and reports that selection mode
				// is off.
				if (touchMode != 0) {
					touchMode = 0;
					consumed = true;

					if (autoScroller != null) {
						removeCallbacks(autoScroller);
						autoScroller = null;
					}

					if (getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(false);
					}

					invalidate((int) gridRect.left, (int) gridRect.top,
							(int) gridRect.right, (int) gridRect.bottom);
					invalidate((int) surfaceRect.left, (int) surfaceRect.top,
							(int) surfaceRect.right, (int) surfaceRect.bottom);

					if (selectionModeListener != null) {
						selectionModeListener.onSelectionModeChanged(false);
					}
				}

				break;
			}

			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_OUTSIDE: {
				if (touchMode != 0 && recDataItem != null) {
					switch (touchMode) {
						case HR_TOUCH:
							// Keeps rangeMin fixed and rescales so the value grabbed at dragAnchor
							// sits under the finger; e.g. rangeMin 0, anchor 80, bottom 400,
							// height 400 and y 200 give 2.5 px per unit and a new maximum of 160.
							// Moves to or below plotRect.bottom are ignored.
							if (y < plotRect.bottom) {
								double vrange = dragAnchor - recDataItem.rangeMin;
								double pixelsPerValue = (plotRect.bottom - y) / vrange;
								double newMax = recDataItem.rangeMin + (plotRect.height() / pixelsPerValue);

								recDataItem.setRangeMax(newMax);

								updateFlags |= UPDATE_RANGE;
								invalidate((int) gridRect.left, (int) gridRect.top,
										(int) gridRect.right, (int) gridRect.bottom);
							}

							invalidate((int) surfaceRect.left, (int) surfaceRect.top,
									(int) surfaceRect.right, (int) surfaceRect.bottom);
							consumed = true;
							break;

						case VR_TOUCH:
							// Mirrors the maximum drag: rangeMax stays fixed and the new minimum
							// puts the anchored value at y. Moves to or above plotRect.top are
							// ignored.
							if (y > plotRect.top) {
								double vrange = recDataItem.rangeMax - dragAnchor;
								double pixelsPerValue = (y - plotRect.top) / vrange;
								double newMin = recDataItem.rangeMax - (plotRect.height() / pixelsPerValue);
								recDataItem.setRangeMin(newMin);

								updateFlags |= UPDATE_RANGE;
								invalidate((int) gridRect.left, (int) gridRect.top,
										(int) gridRect.right, (int) gridRect.bottom);
							}

							invalidate((int) surfaceRect.left, (int) surfaceRect.top,
									(int) surfaceRect.right, (int) surfaceRect.bottom);
							consumed = true;
							break;

						case VD_TOUCH:
							// Shifts both bounds by the finger's movement in value units, so the
							// data follows the finger; e.g. 20 px down at 2 px per unit adds 10 to
							// both. The anchor then becomes the new y, so each move applies only
							// its own change.
							double yMove = (y - dragAnchor) / pixelsPerValue;
							recDataItem.setRangeMax(recDataItem.rangeMax + yMove);
							recDataItem.setRangeMin(recDataItem.rangeMin + yMove);
							dragAnchor = y;
							updateFlags |= UPDATE_RANGE;

							invalidate((int) gridRect.left, (int) gridRect.top,
									(int) gridRect.right, (int) gridRect.bottom);
							invalidate((int) surfaceRect.left, (int) surfaceRect.top,
									(int) surfaceRect.right, (int) surfaceRect.bottom);
							consumed = true;
							break;

						case CURSOR_TOUCH:
						case SELECT_TOUCH:
							// Cursors sitting together in cursor mode move as a pair; in selection
							// mode only the grabbed cursor moves, which opens the span.
							boolean moveBoth = !isFarApart(cursorValues[0], cursorValues[1])
									&& touchMode == CURSOR_TOUCH;

							dragDelta = x - dragStartX;
							dragStartX = x;

							// Converts the pixel move into time, then pins the cursor to startTime
							// if it lands left of the surface, or to the last visible pixel if it
							// reaches the right edge; clampCursors then bounds it by totalTime.
							cursorValues[selectedCursor] += dragDelta / pixelsPerTime;
							if ((float) (surfaceRect.left + (cursorValues[selectedCursor] - startTime) * pixelsPerTime) <
									surfaceRect.left) {
								cursorValues[selectedCursor] = startTime;
							} else if ((float) (surfaceRect.left + (cursorValues[selectedCursor] - startTime) * pixelsPerTime) >=
									surfaceRect.right) {
								cursorValues[selectedCursor] =
										startTime + (surfaceRect.width() - 1) / pixelsPerTime;
							}

							if (moveBoth) {
								for (int i = 0; i <= 1; i++) {
									if (i != selectedCursor) {
										cursorValues[i] = cursorValues[selectedCursor];
									}
								}
							}
							clampCursors();

							if (cursorMovedListener != null) {
								cursorMovedListener.onCursorMoved(this, selectedCursor,
										cursorValues[selectedCursor]);
								if (moveBoth) {
									for (int i = 0; i <= 1; i++) {
										if (i != selectedCursor) {
											cursorMovedListener.onCursorMoved(this, i,
													cursorValues[i]);
										}
									}
								}
							}

							// A move of at least one pixel marks the cursor as dragged, and any
							// movement starts a single RepeatTask posted to this view, which is
							// removed on up or cancel.
							if (Math.abs(dragDelta) >= 1) {
								cursorDragged = true;
							}

							if (Math.abs(dragDelta) > 0) {
								if (autoScroller == null) {
									autoScroller = new RepeatTask(this);
									post(autoScroller);
								}
							}

							invalidate((int) surfaceRect.left, (int) surfaceRect.top,
									(int) surfaceRect.right, (int) surfaceRect.bottom);
							consumed = true;
							break;
					}
				}

				break;
			}
		}

		return consumed;
	}

	@Override
	public final void onShowPress(MotionEvent event) {
	}

	/**
	 * Long press is enabled only for touches handleTouch accepted, so onLongPress fires only over
	 * the scale or a cursor.
	 */
	@Override
	public final boolean onDown(MotionEvent event) {
		boolean consumed =
				handleTouch(event.getX(), event.getY(), false);
		gestureDetector.setIsLongpressEnabled(consumed);
		return consumed;
	}

	@Override
	public final boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	@Override
	public final void onLongPress(MotionEvent event) {
		handleTouch(event.getX(), event.getY(), true);
	}

	/**
	 * Scroll and fling are left unused; moves are handled directly in onTouchEvent.
	 */
	@Override
	public final boolean onScroll(
			MotionEvent event1, MotionEvent event2,
			float distanceX, float distanceY) {
		return false;
	}

	@Override
	public final boolean onFling(
			MotionEvent event1, MotionEvent event2,
			float vx, float vy) {
		return false;
	}

	/**
	 * Receives the time that fits on the surface, in startTime's units, as computed in
	 * updateLayout.
	 */
	public interface TimeSpanChangedListener {
		void onTimeSpanChanged(int newSpan);
	}

	/**
	 * Called for each cursor a drag moves, with its new time.
	 */
	public interface CursorMovedListener {
		void onCursorMoved(GraphView graph, int cursorIndex, double newPos);
	}

	public interface ScrollTrimListener {
		void onScrollTrimRequested(boolean haveSelection);
	}

	/**
	 * Cursors are re-clamped to the new length; no redraw is requested here.
	 */
	public final void setTotalTime(int time) {
		totalTime = time;

		clampCursors();
	}

	/**
	 * Sets one cursor and redraws the surface only if its value changed; an index of -2 makes the
	 * loop use index 0.
	 */
	public final void setCursorTime(int cursorIndex, double time) {
		boolean needRedraw = false;
		for (int c = (cursorIndex == -2 ? 0 : cursorIndex);
		     c <= (cursorIndex == -2 ? 0 : cursorIndex); c++) {
			if (cursorValues[c] != time) {
				cursorValues[c] = time;
				needRedraw = true;
			}
		}

		if (needRedraw) {
			invalidate((int) surfaceRect.left, (int) surfaceRect.top,
					(int) surfaceRect.right, (int) surfaceRect.bottom);
		}
	}

	/**
	 * Called with whether the current touch is in selection mode, and with false when a gesture
	 * ends.
	 */
	public interface SelectionModeChangedListener {
		void onSelectionModeChanged(boolean inSelection);
	}

	/**
	 * onMeasure uses graphHeight only when the parent leaves height unconstrained, so a change
	 * requests a new layout pass.
	 */
	public final void setGraphModeHeight(int height) {

		if (height != graphHeight) {
			graphHeight = height;
			updateFlags |= UPDATE_RECT_PADDING;

			requestLayout();
			invalidate();
		}
	}

	/**
	 * Marks the range and rectangles stale so the next onDraw rebuilds the scales, name layout and
	 * grid for the new item; with a null item, onDraw draws nothing.
	 */
	public final void setRecDataItem(LiveItemFormatter formatter) {
		recDataItem = formatter;
		updateFlags |= (UPDATE_RANGE | UPDATE_RECT_PADDING);
		invalidate();
	}

	/**
	 * Unlike the other setters, applies the layout at once, so the time span listener hears the
	 * new span before the redraw.
	 */
	public final void setMsPerdiv(int time) {
		if (time != msPerDivision) {
			msPerDivision = time;
			updateFlags |= UPDATE_TIME;

			updateDrawingObjects();
			invalidate();
		}
	}

	/**
	 * Color setters that mark UPDATE_TIME make the next draw recompute the time scale, rebuild the
	 * grid path when an item is set, and report the time span again.
	 */
	public final void setGraphSurfaceBkColor(int color) {
		if (color != surfacePaint.getColor()) {
			surfacePaint.setColor(color);
			updateFlags |= UPDATE_TIME;
			invalidate();
		}
	}

	public final void setGraphScaleTextColor(int color) {
		if (color != scaleTextPaint.getColor()) {
			scaleTextPaint.setColor(color);
			updateFlags |= UPDATE_TIME;
			invalidate();
		}
	}

	public final void setGraphScaleBkColor(int color) {
		if (color != scaleBkPaint.getColor()) {
			scaleBkPaint.setColor(color);
			updateFlags |= UPDATE_TIME;
			invalidate();
		}
	}

	public final void setGraphGridColor(int color) {
		if (color != subGridPaint.getColor()) {
			subGridPaint.setColor(color);
			gridPaint.setColor(color);
			updateFlags |= UPDATE_TIME;
			invalidate();
		}
	}

	/**
	 * Changes the color without setting any update flags; the next draw uses it as is.
	 */
	public final void setGraphSubGridColor(int color) {
		subGridPaint.setColor(color);
		invalidate();
	}

	public final void setGraphNameTextColor(int color) {
		if (color != nameTextPaint.getColor()) {
			nameTextPaint.setColor(color);
			updateFlags |= UPDATE_TIME;
			invalidate();
		}
	}

	public final void setGraphLineColor(int color) {
		if (color != linePaint.getColor()) {
			linePaint.setColor(color);
			updateFlags |= UPDATE_TIME;
			invalidate();
		}
	}

	/**
	 * Compares against the current width rounded up; e.g. a 2.5 px stroke counts as 3, so setting
	 * 3 changes nothing.
	 */
	public final void setGraphLineSize(int size) {
		if (size != (int) Math.ceil(linePaint.getStrokeWidth())) {
			linePaint.setStrokeWidth(size);
			updateFlags |= UPDATE_TIME;
			invalidate();
		}
	}

	/**
	 * Toggling transparency moves surfaceRect.left, so the rectangles are marked stale.
	 */
	public final void setGraphScaleTransparent(boolean transparent) {
		if (transparent != scaleTransparent) {
			scaleTransparent = transparent;
			updateFlags |= UPDATE_RECT_PADDING;
			invalidate();
		}
	}

	public final void setGraphCursorColor(int color) {
		if (color != cursorPaint.getColor()) {
			cursorPaint.setColor(color);
			updateFlags |= UPDATE_TIME;
			invalidate();
		}
	}

	public final void setGraphSelectionBkColor(int color) {
		if (color != selectionPaint.getColor()) {
			selectionPaint.setColor(color);
			updateFlags |= UPDATE_TIME;
			invalidate();
		}
	}

	public final void setGraphValueTextColor(int color) {
		if (color != valueTextPaint.getColor()) {
			valueTextPaint.setColor(color);
			updateFlags |= UPDATE_TIME;
			invalidate();
		}
	}

	/**
	 * Sets both label paints, so the outline stays matched in size under the fill.
	 */
	public final void setGraphValueTextSize(float size) {
		if (size != valueTextPaint.getTextSize()) {
			valueTextPaint.setTextSize(size);
			cursorTextPaint.setTextSize(size);
			updateFlags |= UPDATE_TIME;
			invalidate();
		}
	}
}
