/*
 * Draws one or more DataSeries as a time graph: a left strip carries the y-axis labels and a
 * rotated unit legend, and a data area to its right holds the grid and the series lines. Setters
 * and series callbacks only OR bits into mUpdateFlags and call invalidate(). onDraw then runs
 * updateDrawingObjects, which rebuilds layout rectangles, scales, grid paths and scroll limits
 * only for the flagged bits and then clears them. Touches pass through GestureHelper into onDown,
 * onLongPress and onScroll. Those callbacks share the parent with NestedScrollHelper, so a
 * horizontal drag in the data area scrolls the graph and vertical motion goes to the parent.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.melnovo.LcString;

import java.util.ArrayList;

final class GraphView2 extends View implements GestureDetector.OnGestureListener, DataSeries.Listener {

	private static final int defaultScaleBkColor = Color.rgb(70, 70, 70);
	private static final int defaultSurfaceBkColor = Color.rgb(0, 0, 94);
	private static final int defaultSelectionColor = Color.rgb(50, 20, 120);
	private static final int defaultGridColor = Color.rgb(70, 70, 70);
	private static final int defaultNameTextColor = Color.rgb(230, 230, 230);
	/**
	 * Target pixel distance between vertical grid lines; the constructor replaces it with 20dp
	 * converted to pixels.
	 */
	private float mMinTickSpacingPx = 100;

	/**
	 * Padded view bounds; mRectContent is set equal to it during layout.
	 */
	private RectF mRectView = new RectF();
	private RectF mRectContent = new RectF();
	private RectF mSpareRect = new RectF();
	/**
	 * Left scale strip that holds the y labels and the legend column.
	 */
	private RectF mRectPlot = new RectF();
	/**
	 * Scale strip inset top and bottom by one font line spacing, so the y scale maps values into
	 * this height.
	 */
	private RectF mRectValues = new RectF();
	/**
	 * Area where the series and grid are drawn; it starts at the strip's right edge unless the
	 * scale is transparent, in which case it overlaps the strip.
	 */
	private RectF mRectData = new RectF();
	/**
	 * Narrow column at the strip's left edge, one label height wide, where the rotated legend is
	 * drawn.
	 */
	private RectF mRectName = new RectF();
	private float mLabelPadding = 5;
	/**
	 * Bounds of "00000" measured during layout; onDraw reuses its height to place the labels.
	 */
	private Rect mSpareRectInt = new Rect();
	private static final RectF TMP_RECTF = new RectF();
	private static final Rect TMP_RECT = new Rect();

	private float mNameTextSize = 10;
	private Paint mPaintScaleText = new Paint();
	private Paint mPaintScaleTextRotated = new Paint();
	private Paint mPaintScaleBk = new Paint();
	private Paint mPaintSurface = new Paint();
	private Paint mPaintSelection = new Paint();
	private Paint mPaintGrid = new Paint();
	private Paint mPaintSubGrid = new Paint();
	private TextPaint mPaintLegendText = new TextPaint();
	private Paint mPaintMarker = new Paint();
	private Paint mPaintFill = new Paint();
	private Paint mPaintCursor = new Paint();
	private TextPaint mPaintVertText = new TextPaint();
	private Paint mPaintSelectionText = new Paint();
	private Paint mPaintHighlight = new Paint();

	private Path mGridPathH = new Path();
	private Path mGridPathV = new Path();

	private GestureHelper mTouchHelper;

	/**
	 * Pixels per x-axis unit, from the data-area width divided by mXAxisRealValueRange.
	 */
	private double mScaleX = 1;
	/**
	 * Pixels per y unit of the primary series; mScaleBaseY is the pixel row of the lowest grid
	 * line.
	 */
	private double mScaleY = 1;
	private double mScaleBaseY = 0;

	private float mTouchDownX;
	private float mTouchDownY;

	/**
	 * 0 means none; 1, 2 and 3 are the lower, upper and middle thirds of the scale strip on long
	 * press; 6 is a touch in the data area with cursors enabled. Only mode 6 is acted on in
	 * onScroll.
	 */
	private int mDragMode = 0;
	/**
	 * Raw touch y for drag mode 3; for modes 1 and 2 it is the data value under the touch.
	 */
	private double mDragStartValue = 0;

	private static final int TS_IDLE = -1;

	private static final int TS_CURSOR0 = 0;

	private int mTouchState = TS_IDLE;

	/**
	 * When true, the data area extends under the scale strip and the strip background is not
	 * painted.
	 */
	private boolean mScaleTransparent;
	private float mScrollStartX = 0;
	private float mScrollStartY = 0;

	/**
	 * Height that onMeasure reports when the parent leaves the height unspecified.
	 */
	private int mGraphModeHeight = 300;
	/**
	 * X-axis units between vertical grid lines, chosen from a fixed list in updateDrawingObjects.
	 */
	private int mTickValueStep = 1000;

	/**
	 * Bitmask of pending recomputations built from the UF_ constants; updateDrawingObjects
	 * consumes it and resets it to zero.
	 */
	int mUpdateFlags = 0;

	private static final int UF_LAYOUTS = 1;
	private static final int UF_SCALE_X = 1 << 2;
	private static final int UF_SCALE_Y = 1 << 3;
	private static final int UF_COLORS = 1 << 4;
	private static final int UF_SCROLL = 1 << 5;

// cursors allow user to select value of series  -------------------------------

	private double[] mCursorTimes = new double[2];
	
// data source  ----------------------------------------------------------------

	private Runnable mPendingRunnable = null;

	/**
	 * Series in drawing order; each position also selects a line color from mColorArray.
	 */
	ArrayList<DataSeries> mSeries = new ArrayList<DataSeries>();
	
	/**
	 * X-axis span in data units that fits across the data-area width.
	 */
	private double mXAxisRealValueRange = 10 * 1000;
	/**
	 * Horizontal pixel shift added to every envelope position; onScroll clamps it between
	 * mScrollOffsetMin and mScrollOffsetMax.
	 */
	float mScrollOffset = 0;
	private float mScrollOffsetMax = 0;
	float mScrollOffsetMin = 0;
	/**
	 * X value whose pixel equivalent is subtracted from the scroll limits.
	 */
	private long mXAxisStartOffset = 0;

	/**
	 * Line colors, assigned cyclically by series position; setGraphLineColor replaces entries.
	 */
	private int[] mColorArray = {
		Color.GREEN, Color.RED, Color.MAGENTA, Color.CYAN, Color.LTGRAY
	};

	/**
	 * The last visible series, or the first series if none is visible; its range drives the y
	 * scale, the labels and the horizontal grid.
	 */
	private DataSeries mPrimarySeries = null;
	
	/**
	 * Copies of the primary series' display range, step and decimal places, used by onDraw to
	 * format labels.
	 */
	private double mScaledVisibleMinY = 0;
	private double mScaledVisibleMaxY = 100;
	private int mScaledPrecision = 0;
	private double mScaledYNumStep = 1;
	private String mGraphLegendText = "";

	/**
	 * Enables drag mode 6 and therefore horizontal scrolling of the data.
	 */
	boolean mCursorEnabled = false;

	@Override
	public void onSeriesChanged(DataSeries series) {
		// Only a change in the primary series recomputes the scroll limits, and that also resets
		// mScrollOffset to its minimum; other series only trigger a repaint.
		if (series == mPrimarySeries) {
			mUpdateFlags |= UF_SCROLL;
		}
		invalidate();
	}

///////////////////////////////////////////////////////////////////////////////

	private void alignSeriesScales(DataSeries scale) {
		// With at least two series, every other non-fixed series is brought to the reference
		// series' decimal order. order = round(log10(range)); for example a reference range of
		// 5000 gives 4 and a range of 20 gives 1, so errOrder is 3. When errOrder exceeds 1, the
		// series gets stepSize 1000 and its envelopes are rebuilt. Its min and max multiplied by
		// 10^errOrder then widen the combined range.
		if (scale != null && mSeries.size() > 1) {
			double range = scale.maxValue - scale.minValue;
			double order = Math.round(Math.log10(range));
			double minData = scale.minValue;
			double maxData = scale.maxValue;
			for (DataSeries s : mSeries) {
				if (s != scale && !s.fixedRange) {
					range = s.maxValue - s.minValue;
					double sOrder = Math.round(Math.log10(range));
					double errOrder = order - sOrder;
					if (errOrder > 1) {					
						int step = (int) Math.pow(10, errOrder);
						if (s.stepSize != step) {
							s.stepSize = step;
							s.rebuildEnvelopes();
						}
					}
					double ord = Math.pow(10, errOrder);
					double sMin = s.minValue * ord;
					double sMax = s.maxValue * ord;
					if (minData > sMin) minData = sMin;
					if (maxData < sMax) maxData = sMax;
				}
			}
			// Every series ends up with the same min and max and is marked running, so
			// updateDrawingObjects recomputes its axis values.
			for (DataSeries s : mSeries) {
				s.minValue = minData;
				s.maxValue = maxData;
				s.running = true;
			}
		}
		// Each distinct unit text appears once in the legend, with "x" and the step appended when
		// the step exceeds 1. An entry is skipped if it already occurs anywhere in the built text
		// as a substring.
		StringBuffer legend = new StringBuffer();
		int itemCnt = 0;
		for (DataSeries s : mSeries) {
			int d = s.stepSize;
			// Unit text is picked by the current language index.
			String seriesUnitText = s.unitText.mLang[LcString.currentLanguage];
			String unitText = d > 1 ? seriesUnitText + 'x' + d : seriesUnitText;
			if (legend.indexOf(unitText) < 0) {
				if (itemCnt > 0) legend.append(", ");
				legend.append(unitText);
				itemCnt += 1;
			}
		}
		mGraphLegendText = legend.toString();
	}

	/**
	 * Recomputes only the parts named in mUpdateFlags. The branches run in order: layout, x scale,
	 * y scale, vertical grid, horizontal grid, then scroll limits, because each later branch reads
	 * rectangles or scales set by an earlier one.
	 */
	private void updateDrawingObjects() {
		if (mUpdateFlags == 0) return;

		if ((mUpdateFlags & UF_LAYOUTS) != 0) {
			mRectView.set(
				getPaddingLeft(),
				getPaddingTop(),
				getWidth() - getPaddingRight(),
				getHeight() - getPaddingBottom()
			);

			mRectContent.set(mRectView); // content is equal View rectangle (padded)
			
			// Labels are sized for five digits, so the strip width is fixed regardless of the
			// actual values.
			mPaintScaleText.getTextBounds("00000", 0, 5, mSpareRectInt);
			// getFontMetrics(null) returns the recommended line spacing; 0.3 of it is added to the
			// label height, and a full spacing is inset from the values rectangle.
			float halfVerticalExtra = mPaintScaleText.getFontMetrics(null) * 0.3f;
			float signHeightExtra = mPaintScaleText.getFontMetrics(null);

			float labelMaxWidth = mSpareRectInt.width();
			float labelMaxHeight = mSpareRectInt.height() + halfVerticalExtra;

			// Strip width is one label height (for the rotated legend) plus the five-digit width
			// plus padding.
			mRectPlot.set(
				mRectContent.left,
				mRectContent.top,
				mRectContent.left + labelMaxHeight + labelMaxWidth + mLabelPadding,
				mRectContent.bottom
			);
			mRectValues.set(mRectPlot);
			mRectValues.inset(0, signHeightExtra);

			mRectName.set(mRectValues);
			mRectName.right = mRectName.left + labelMaxHeight;

			mRectData.set(mRectContent);
			if (!mScaleTransparent) mRectData.left = mRectPlot.right;
		}

		if ((mUpdateFlags & (UF_LAYOUTS | UF_SCALE_X)) != 0) {
			// For example, a data area 800px wide with a range of 10000 gives 0.08 px per unit.
			mScaleX = mRectData.width() / mXAxisRealValueRange;
		}

		if ((mUpdateFlags & (UF_LAYOUTS | UF_SCALE_Y)) != 0) {
			mPrimarySeries = null;
			mScaleY = 1;
			mScaleBaseY = mRectValues.bottom;
			for (DataSeries s : mSeries) {
				if (s.visible) mPrimarySeries = s;
			}
			if (mPrimarySeries == null && mSeries.size() > 0) { //no visible series => still pick first
				mPrimarySeries = mSeries.get(0);
			}
			if (mPrimarySeries != null) {
// correct decimal places by multiplying all series data ranges - so they have common decimal point and easier to compare
				alignSeriesScales(mPrimarySeries);
				for (DataSeries s : mSeries) {
// now we need to update scale description for axis for every series, as data range has changed
					float maxAxisTicks = mRectValues.height(); //for all axis
					float signHeightExtra = mSpareRectInt.height(); //for all axis
					float limitMin = 2;
					double maxScaleIntervals = maxAxisTicks / (signHeightExtra * 4.0);
					if (maxScaleIntervals < limitMin) {
						maxScaleIntervals = limitMin;
					}
					// Only series marked running by alignSeriesScales get new nice values. Decimal
					// places are -floor(log10(interval)) with a floor of 0: an interval of 0.25
					// gives 1, and an interval of 50 gives 0.
					if (s.running) {
						AxisScale a = new AxisScale(s.minValue, s.maxValue, maxScaleIntervals);
						s.scaleFactor = a.interval;
						s.displayMin = a.niceMin;
						s.displayMax = a.niceMax;
						s.startIndex = (int)Math.max(0, -Math.floor(Math.log10(a.interval)));
						s.running = false;
					}					
				}
				// The scale spans the full min to max range. The base row is the pixel of
				// displayMin minus one step, so the first grid line and the first label sit one
				// step below displayMin.
				mScaleY = mRectValues.height() / (mPrimarySeries.maxValue - mPrimarySeries.minValue);
				mScaleBaseY = mRectValues.bottom - (mPrimarySeries.displayMin - mPrimarySeries.minValue - mPrimarySeries.scaleFactor) * mScaleY;
				mScaledVisibleMinY = mPrimarySeries.displayMin;
				mScaledVisibleMaxY = mPrimarySeries.displayMax;
				mScaledPrecision = mPrimarySeries.startIndex;
				mScaledYNumStep = mPrimarySeries.scaleFactor;
			}
		}

		// Picks the step whose pixel width is closest to mMinTickSpacingPx, keeping the earlier
		// option on a tie. At 0.08 px per unit and a 20px target, 200 gives 16px (error 4), which
		// beats 100 (error 12) and 500 (error 20).
		if ((mUpdateFlags & (UF_LAYOUTS | UF_SCALE_X)) != 0) {
			double pixels = mRectData.width();
			if (mScaleX > 0 && pixels > 0) {
				double desiredStep = mMinTickSpacingPx;
				int[] stepOptions = new int[] {10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000};
				double minError = Integer.MAX_VALUE;
				int bestStep = stepOptions[stepOptions.length - 1];
				for (int sOpt = 0; sOpt < stepOptions.length; sOpt += 1) {
					double err = Math.abs(desiredStep - stepOptions[sOpt] * mScaleX);
					if (err < minError) {
						minError = err;
						bestStep = stepOptions[sOpt];
					}
				}
				mTickValueStep = bestStep;
			} else {
				mTickValueStep = 1000;
			}
			float step = (float) (mTickValueStep * mScaleX);
			// The first vertical line is one step right of the left edge, and lines stop before
			// the right edge.
			float x0 = mRectData.left + step;
			mGridPathV.reset();
			while (x0 < mRectData.right) {
				mGridPathV.moveTo(x0, mRectData.top);
				mGridPathV.lineTo(x0, mRectData.bottom);
				x0 += step;
			}
		}

		if ((mUpdateFlags & (UF_LAYOUTS | UF_SCALE_Y)) != 0) { // update horizontal only if needed
			// Walks up from the base row one step at a time and emits only the rows that lie
			// within the strip's vertical bounds.
			mGridPathH.reset();
			if (mPrimarySeries != null) {
				float y = (float) (mScaleBaseY);
				float step = (float) (mPrimarySeries.scaleFactor * mScaleY);
				while (y >= mRectPlot.top) {
					if (y <= mRectPlot.bottom) {
						mGridPathH.moveTo(mRectData.left, y);
						mGridPathH.lineTo(mRectData.right, y);
					}
					y -= step;
				}
			}
		}

		// Width is the pixel span from the start offset to the first series' last timestamp. For
		// example, with an 800px area, 0.08 px per unit, a last timestamp of 20000 and an offset
		// of 0, width is 1600. That gives a min of -1600 and a max of -800, and the offset is
		// reset to -1600.
		if (((mUpdateFlags & (UF_SCROLL)) != 0) && mSeries.size() > 0) {
			int width = (int) ((mSeries.get(0).lastTimestamp - mXAxisStartOffset) * mScaleX);
			float scrollComp = (float) (mXAxisStartOffset * mScaleX);
			float scrollOffsetMax = -mRectData.width();
			mScrollOffsetMax = scrollOffsetMax - scrollComp;
			float scrollOffsetMin = (width > mRectData.width() ?
									-width :
									scrollOffsetMax);
			mScrollOffsetMin = scrollOffsetMin - scrollComp;
			mScrollOffset = scrollOffsetMin - scrollComp;
		}
		// Cleared only after every flagged branch has run in this pass.
		mUpdateFlags = 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// mRectContent stays empty until a layout pass with a nonzero size, so nothing is drawn
		// before then.
		if (canvas.getHeight() <= 0 || canvas.getWidth() <= 0 || mRectContent.isEmpty()) {
			return;
		}

		updateDrawingObjects();

// let's draw plot border
		if (!mScaleTransparent) {
			canvas.drawRect(mRectPlot, mPaintScaleBk);
		}
// draw grid
		canvas.drawRect(mRectData, mPaintSurface);
		canvas.drawPath(mGridPathH, mPaintGrid);
		canvas.drawPath(mGridPathV, mPaintGrid);

		if (mPrimarySeries != null) { // primary scale marks
			if (mPrimarySeries != null) {
				float y = (float) (mScaleBaseY);
				// Labels start one step below displayMin, matching the base row of the horizontal
				// grid.
				float labelValue = (float) (mScaledVisibleMinY - mScaledYNumStep);
				float step = (float) (mScaledYNumStep * mScaleY);
				float textHeight = mSpareRectInt.height();
				while (y >= mRectPlot.top) {
					// Labels are drawn only where the whole digit height fits inside the strip.
					if (y + textHeight / 2 <= mRectPlot.bottom &&
						y - textHeight / 2 >= mRectPlot.top) {
						double visibleMinY = mScaledVisibleMinY;
						double visibleMaxY = mScaledVisibleMaxY;
						double num = labelValue;
						int precision = mScaledPrecision;
						// The shared buffer is cleared and refilled for each label.
						StringBuffer sb = DataSeries.sharedBuffer;
						sb.setLength(0); //trash previous content - better than new
						int unitChar = 0;				
						// Values near zero print as "0". Otherwise, when the visible range reaches
						// 1e7 (or 1e4), values are divided by 1e6 (or 1e3) and suffixed M (or K),
						// and the precision drops by 6 (or 3) with a floor of 0. For example,
						// 25000 in a range up to 50000 prints "25K".
						if (num < 1e-7 && num > -1e-7) {
							num = 0;
							precision = 0;
						} else if (visibleMaxY >= 1e7 || visibleMinY <= -1e7) { // large values get an M or K suffix
							precision -= 6;
							num /= 1e6;
							unitChar = 'M';
						} else if (visibleMaxY >= 1e4 || visibleMinY <= -1e4) {
							precision -= 3;
							num /= 1e3;
							unitChar = 'K';
						}
						if (precision < 0) precision = 0;
						UiUtils.appendDouble(sb, num, precision);
						if (unitChar != 0) sb.append((char) unitChar);
						// The text is right-aligned at the strip's right edge minus the padding.
						// Subtracting half of the bounds' top, which is negative, centers the
						// digits on the grid row.
						canvas.drawText(sb, 0, sb.length(), mRectPlot.right - mLabelPadding , y - mSpareRectInt.top / 2, mPaintScaleText);
					}
					y -= step;
					labelValue += mScaledYNumStep;
				}
			}
			canvas.save();
			//text size vertically
			float left = mRectName.right;
			float centerSignY = mRectName.top + (mRectName.height()) / 2;
			// Rotating -90 degrees about the legend anchor makes the center-aligned text run
			// upward, centered in the name column, with a short line along the text direction.
			canvas.rotate(-90, left, centerSignY);
			canvas.drawText(mGraphLegendText, left, centerSignY, mPaintScaleTextRotated);
			canvas.drawLine(left, centerSignY, left + 10, centerSignY, mPaintScaleTextRotated);
			canvas.restore();
// plot lines
			int colorIdx = -1;
			for (DataSeries series : mSeries) {
				mPaintFill.setColor(mColorArray[colorIdx += 1]);
				if (colorIdx >= mColorArray.length - 1) colorIdx = -1;

				Paint paint = mPaintFill;
				double scaleY = mScaleY;
				float textScrollX = mScrollOffset;

				canvas.save();
				// Envelopes are rebuilt only when the x scale, the y scale or this integer base
				// offset changes; otherwise the cached ones are reused.
				int offset = (int) (mRectValues.bottom - 1 + series.minValue * scaleY);
				double scaleX = mScaleX;

// try to reuse envelopes if possible
				if (series.xScale != scaleX || series.yScale != scaleY || series.baseOffset != offset) {
					series.xScale = scaleX;
					series.yScale = scaleY;
					series.baseOffset = offset;
					series.rebuildEnvelopes();
				}

				// Set to the envelope count before popping.
				series.replayIndex = series.envelopes.size();

				DataSeries.Envelope env;

				// Drawing starts at the right edge. The left-edge check uses the previous x, so
				// the segment that crosses the left border is still drawn before the loop stops.
				float prevX = mRectData.right;
				float prevY = 0;
				float x = mRectData.right;

				boolean first = true;
				if (!series.fixedRange) {
					while ((env = series.popEnvelope()) != null) {
						if (x < mRectData.left) break; // we have drawn all we could
						// Each envelope's position is the right edge plus its xPos plus the scroll
						// offset. It is joined to the previous envelope's last value and drawn as
						// vertical strokes first to low, low to high, and high to last.
						x = mRectData.right + env.xPos + textScrollX;
						// The first envelope has no predecessor, so it is drawn as a point.
						if (first) {
							canvas.drawPoint(x, env.first, paint);
							first = false;
						} else {
							canvas.drawLine(prevX, prevY, x, env.first, paint);
						}
						boolean singleSample = env.first == env.low && env.first == env.high && env.first == env.last;
						if (!singleSample) {
							canvas.drawLine(x, env.first, x, env.low, paint);
							canvas.drawLine(x, env.low, x, env.high, paint);
							canvas.drawLine(x, env.high, x, env.last, paint);
						}
						prevX = x;
						prevY = env.last;
					}
				} else {
					// A fixed-range series draws only its first popped envelope, as a full-height
					// vertical line labeled at the bottom with its formatted last value.
					env = series.popEnvelope();
					if (env != null) {
						x = mRectData.right + env.xPos + textScrollX;
						canvas.drawLine(x, mRectData.bottom, x, mRectData.top, paint);
						canvas.drawText(series.formatValue(env.last, series.precision), x, mRectData.bottom, paint);
					}
				}
				canvas.restore();
			}

		}
	}

	///////////////////////////////////////////////////////////////////////////

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// EXACTLY and AT_MOST both take the given size; an unspecified width becomes 240px and an
		// unspecified height becomes mGraphModeHeight.
		int widthSize;
		int heightSize;

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		switch (widthMode) {

			case MeasureSpec.EXACTLY:
			case MeasureSpec.AT_MOST:
				widthSize = MeasureSpec.getSize(widthMeasureSpec);
				break;

			default:
			case MeasureSpec.UNSPECIFIED:
				widthSize = 240; 
				break;
		}

		switch (heightMode) {

			case MeasureSpec.EXACTLY:
			case MeasureSpec.AT_MOST:
				heightSize = MeasureSpec.getSize(heightMeasureSpec);
				break;

			default:
			case MeasureSpec.UNSPECIFIED:
				heightSize = mGraphModeHeight;
				break;
		}

		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Layout is recomputed immediately so that mRectContent is non-empty before the next
		// onDraw check.
		mUpdateFlags |= UF_LAYOUTS;
		updateDrawingObjects();
	}

	///////////////////////////////////////////////////////////////////////////

	public GraphView2(Context context) {
		super(context);

		// Tick spacing and stroke widths are given in dp and converted to pixels for this display.
		mMinTickSpacingPx = UiUtils.dipToPxFloat(context, 20f);

// Initialize painters
		mPaintMarker.setStyle(Style.FILL);
		mPaintMarker.setColor(Color.RED);
		mPaintMarker.setStrokeWidth(UiUtils.dipToPxFloat(getContext(), 1));

// Initialize graphics painters
		mPaintScaleText.setFlags(Paint.ANTI_ALIAS_FLAG);
		mPaintScaleText.setTextSize(UiUtils.ptToPx(getContext(), 7));
		mPaintScaleText.setColor(Color.WHITE);
		mPaintScaleText.setTextAlign(Align.RIGHT);

		mPaintScaleTextRotated.setFlags(Paint.ANTI_ALIAS_FLAG);
		mPaintScaleTextRotated.setTextSize(UiUtils.ptToPx(getContext(), 7));
		mPaintScaleTextRotated.setColor(Color.WHITE);
		mPaintScaleTextRotated.setTextAlign(Align.CENTER);
		
		mPaintScaleBk.setColor(defaultScaleBkColor);

		mPaintSurface.setColor(defaultSurfaceBkColor);

		mPaintSelection.setColor(defaultSelectionColor);

		mPaintSubGrid.setColor(defaultGridColor);
		mPaintSubGrid.setStyle(Style.STROKE);
		mPaintSubGrid.setStrokeWidth(UiUtils.dipToPxFloat(context, 1));

		mPaintGrid.setColor(defaultGridColor);
		mPaintGrid.setStyle(Style.STROKE);
		mPaintGrid.setStrokeWidth(UiUtils.dipToPxFloat(context, 1));

		mNameTextSize = UiUtils.ptToPx(context, 9);
		mPaintLegendText.setFlags(Paint.ANTI_ALIAS_FLAG);
		mPaintLegendText.setColor(defaultNameTextColor);
		mPaintLegendText.setTextAlign(Align.LEFT);
		mPaintLegendText.setTextSize(mNameTextSize);

		mPaintFill.setStyle(Style.STROKE);
		mPaintFill.setStrokeCap(Paint.Cap.SQUARE);
		mPaintFill.setStrokeWidth(UiUtils.dipToPxFloat(getContext(), 2));
		mPaintFill.setColor(Color.GREEN);

		mPaintCursor.setStyle(Style.STROKE);
		mPaintCursor.setStrokeWidth(1);
		mPaintCursor.setColor(Color.YELLOW);
		mPaintCursor.setPathEffect(new DashPathEffect(new float[]{UiUtils.dipToPxFloat(context, 4), UiUtils.dipToPxFloat(context, 4)}, 0));

		mPaintVertText.setFlags(Paint.ANTI_ALIAS_FLAG);
		mPaintVertText.setColor(Color.GREEN);
		mPaintVertText.setTextAlign(Align.LEFT);
		mPaintVertText.setTextSize(UiUtils.ptToPx(context, 9));

		mPaintSelectionText.setFlags(Paint.ANTI_ALIAS_FLAG);
		mPaintSelectionText.setColor(Color.BLACK);
		mPaintSelectionText.setTextAlign(Align.LEFT);
		mPaintSelectionText.setTextSize(UiUtils.ptToPx(context, 9));
		mPaintSelectionText.setStyle(Style.STROKE);
		mPaintSelectionText.setAlpha(200);
		mPaintSelectionText.setStrokeWidth(UiUtils.dipToPxFloat(context, 5));

		mPaintHighlight.setColor(Color.RED);



		// Long press starts disabled; onDown enables it only when the touch is accepted.
		mTouchHelper = new GestureHelper(context, this);
		mTouchHelper.setLongpressEnabled(false);

		// 0xFF covers every UF_ bit, so the first pass recomputes everything.
		mUpdateFlags = 0xFF; // everything needs an update

		NestedScrollHelper.setNestedScrollingEnabled(this, true);
		
		// Runs before the view has a size, so the rectangles stay empty until onSizeChanged.
		updateDrawingObjects();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// The gesture helper runs first so that onDown has already decided acceptance. Nested
		// vertical scrolling starts only for an accepted down and stops on up or cancel.
		boolean res = mTouchHelper.onTouchEvent(event);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (res) {
				NestedScrollHelper.startNestedScroll(this, View.SCROLL_AXIS_VERTICAL);
				mTouchDownX = event.getX();
				mTouchDownY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			NestedScrollHelper.stopNestedScroll(this);
			break;
		}

		return res;
	}

	@Override public void onShowPress(MotionEvent e) {
	}

	private boolean handleTouchDown(float x, float y, boolean longClick) {
		// Without a primary series, every gesture is refused.
		if (mPrimarySeries == null) return false;
		mDragMode = 0;
		boolean inScale = (mRectPlot.contains(x, y));
		if (inScale) {
			// A plain tap in the strip is accepted with no drag mode; only a long press there
			// picks one.
			if (!longClick) return true;
		}
		boolean inGrid = false;
		if (!inScale) {
			if (mCursorEnabled && mRectData.contains(x, y)) inGrid = true;
		}

		ViewParent parent = getParent();
		if (parent != null) {
			// The parent is kept from intercepting any accepted touch outside the strip, and any
			// long press inside it.
			parent.requestDisallowInterceptTouchEvent(true);
		}

		if (inScale) {
			// The strip is split into thirds: top gives mode 2, bottom gives mode 1, middle gives
			// mode 3.
			float zone = mRectPlot.height() / 3;
			if (y < mRectPlot.top + zone) {
				mDragMode = 2;
			} else if (y > mRectPlot.bottom - zone) {
				mDragMode = 1;
			} else {
				mDragMode = 3;
			}
			if (mDragMode == 3) {
				mDragStartValue = y;
			} else {
				// Converts the pixel row back to a value: minValue plus (valuesBottom minus y)
				// divided by mScaleY.
				mDragStartValue = mPrimarySeries.minValue + (mRectValues.bottom - y)/ mScaleY;
			}
			invalidate();
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		} else if (inGrid) {
			mDragMode = 6;
		}

		return true;
	}

	@Override public boolean onDown(MotionEvent e) {
		boolean res = handleTouchDown(e.getX(), e.getY(), false);
		// Long press is only enabled when the down event was accepted.
		mTouchHelper.setLongpressEnabled(res);
		return res;
	}

	@Override public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override public void onLongPress(MotionEvent e) {
		handleTouchDown(e.getX(), e.getY(), true);
	}

	@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The fling goes only to the nested parent; the graph itself does not fling.
		NestedScrollHelper.flingNested(this, velocityX, velocityY);
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e0, MotionEvent e1, float distanceX, float distanceY) {
		boolean moveX = false;
		float consumedX = 0;
		float consumedY = 0;
		// Horizontal means |dy|/|dx| < 0.5. A purely vertical move (dx 0) gives infinity and 0/0
		// gives NaN, and both count as not horizontal.
		boolean horizontal = Math.abs(distanceY) / Math.abs(distanceX) < 0.5; //homogenous scroll in X -> graph

		int[] consumed = new int[2];
		// The parent pre-scrolls first, and only the leftover distances are used here.
		NestedScrollHelper.preScroll(this, (int)distanceX, (int)distanceY, consumed, null);
		distanceX -= consumed[0];
		distanceY -= consumed[1];

		if (mDragMode == 6 && horizontal) { // drag data * move scroll
			// The scroll delta is subtracted from the offset, which is then clamped to the limits
			// set by updateDrawingObjects.
			mScrollOffset -= distanceX;
			if (mScrollOffset > mScrollOffsetMax) mScrollOffset = mScrollOffsetMax;
			if (mScrollOffset < mScrollOffsetMin) mScrollOffset = mScrollOffsetMin;
			invalidate();
			moveX = true;
// the horizontal move is consumed here, nothing is left for the parent
			consumedY = distanceY;
			distanceY = 0;
			consumedX = distanceX;
			distanceX = 0;
		}

		// Reports the consumed and leftover distances to the parent so it can scroll the
		// remainder.
		NestedScrollHelper.dispatchNestedScroll(this, (int)consumedX, (int)consumedY, (int)distanceX, (int)distanceY, null);
		return moveX;
	}

	public void setCursorTime(int pos, double xValue) {
		boolean changed = false;
		// -2 addresses cursor 0; any other pos indexes the two-entry array directly.
		if (pos == -2) {
			for (int idx = TS_CURSOR0; idx <= TS_CURSOR0; idx += 1) {
				if (mCursorTimes[TS_CURSOR0] != xValue) {
					mCursorTimes[TS_CURSOR0] = xValue;
					changed = true;
				}
			}
		} else {
			if (mCursorTimes[pos] != xValue) {
				mCursorTimes[pos] = xValue;
				changed = true;
			}
		}
		// Repaints only when a cursor time actually changed.
		if (changed) invalidate();
	}
	
	public void setGraphModeHeight(int height) {
		if (height != mGraphModeHeight) {
			mGraphModeHeight = height;
			mUpdateFlags |= UF_LAYOUTS;
			// Requests a new layout so that onMeasure picks up the new height.
			requestLayout();
			invalidate();
		}
	}

	public void addSeries(DataSeries series) {
		if (!mSeries.contains(series)) {
			mSeries.add(series);
			// The view registers as a listener once, and the y scale and scroll limits are flagged
			// for recomputation.
			if (!series.listeners.contains(this)) series.listeners.add(this);
			mUpdateFlags |= UF_SCALE_Y | UF_SCROLL;
			invalidate();
		}
	}
	
	void clearSeries() {
		//remove listener first
		for (DataSeries s : this.mSeries) {
			s.listeners.remove(this);
		}
		mSeries.clear();
		mUpdateFlags |= UF_SCALE_Y | UF_SCROLL;
		invalidate();
	}
	
	public void setXAxisRealValueRange(double range) {
		if (range != mXAxisRealValueRange) {
			mXAxisRealValueRange = range;
			// Changing the range changes the pixels per unit, which redoes the x scale and the
			// vertical grid.
			mUpdateFlags |= UF_SCALE_X;
			invalidate();
		}
	}
	
	public void setXAxisStartOffset(long scrollOffset) {
		if (mXAxisStartOffset != scrollOffset) {
			mXAxisStartOffset = scrollOffset;
			// Only the scroll limits depend on the start offset.
			mUpdateFlags |= UF_SCROLL;
			invalidate();
		}
	}

// setup visual aspects
// -----------------------------------------------------------------------------------

	public void setGraphSurfaceBkColor(int color) {
		// Each setter compares against the current paint first, so unchanged values cause no
		// repaint.
		if (color != mPaintSurface.getColor()) {
			mPaintSurface.setColor(color);
			mUpdateFlags |= UF_COLORS;
			invalidate();
		}
	}

	public void setGraphScaleTextColor(int color) {
		if (color != mPaintScaleText.getColor()) {
			mPaintScaleText.setColor(color);
			mUpdateFlags |= UF_COLORS;
			invalidate();
		}
	}

	public void setGraphScaleBkColor(int color) {
		if (color != mPaintScaleBk.getColor()) {
			mPaintScaleBk.setColor(color);
			mUpdateFlags |= UF_COLORS;
			invalidate();
		}
	}

	public void setGraphGridColor(int color) {
		if (color != mPaintGrid.getColor()) {
			mPaintGrid.setColor(color);
			mPaintSubGrid.setColor(color);
			mUpdateFlags |= UF_COLORS;
			invalidate();
		}
	}

	public void setGraphSubGridColor(int color) {
		mPaintGrid.getColor();
	}

	public void setGraphNameTextColor(int color) {
		if (color != mPaintLegendText.getColor()) {
			mPaintLegendText.setColor(color);
			mUpdateFlags |= UF_COLORS;
			invalidate();
		}
	}

	public void setGraphLineColor(int index, int color) {
		// The index must be within the five-entry color array.
		if (color != mColorArray[index]) {
			mColorArray[index] = color;
			mUpdateFlags |= UF_COLORS;
			invalidate();
		}
	}

	public void setGraphLineSize(int size) {
		// The comparison uses the current stroke width rounded up, so the size is treated as whole
		// pixels.
		if (size != (int) Math.ceil(mPaintFill.getStrokeWidth())) {
			mPaintFill.setStrokeWidth(size);
			mUpdateFlags |= UF_COLORS;
			invalidate();
		}
	}

	public void setGraphValueTextSize(float size) {
		if (size != mPaintVertText.getTextSize()) {
			mPaintVertText.setTextSize(size);
			// Value text and selection text share one size.
			mPaintSelectionText.setTextSize(size);
			mUpdateFlags |= UF_COLORS;
			invalidate();
		}
	}

	public void setGraphScaleTransparent(boolean state) {
		if (state != mScaleTransparent) {
			mScaleTransparent = state;
			// Flagged as a layout change because the data area's left edge depends on this state.
			mUpdateFlags |= UF_LAYOUTS;
			invalidate();
		}
	}

	public void setGraphCursorColor(int color) {
		if (color != mPaintCursor.getColor()) {
			mPaintCursor.setColor(color);
			mUpdateFlags |= UF_COLORS;
			invalidate();
		}
	}

	public void setGraphSelectionBkColor(int color) {
		if (color != mPaintSelection.getColor()) {
			mPaintSelection.setColor(color);
			mUpdateFlags |= UF_COLORS;
			invalidate();
		}
	}

	public void setGraphValueTextColor(int color) {
		if (color != mPaintVertText.getColor()) {
			mPaintVertText.setColor(color);
			mUpdateFlags |= UF_COLORS;
			invalidate();
		}
	}
}
