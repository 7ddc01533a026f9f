/*
 * Fills its whole area with one color and measures itself as a square of 24 dp unless the parent
 * fixes a side. setColor stores the new color and invalidates the view so it is redrawn.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

final class ColorSwatchView extends View {

  /**
   * These fields are static, so every swatch starts red and shares the same default size.
   */
  private static int defaultColor = Color.RED;
  private static int defaultSize = 24;
  private int color = defaultColor;

  public ColorSwatchView(Context context) {
    super(context);
  }

  public final void setColor(int c) {
    color = c;
    invalidate();
  }
  

  @Override
  protected final void onDraw(Canvas canvas) {
    canvas.drawColor(color);
  }


  @Override
  protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);

    // Both sides start at the default size converted to pixels.
    int height = UiUtils.dipToPx(getContext(), defaultSize);
    int width = height;

    if (widthMode == MeasureSpec.EXACTLY) {
      width = widthSize;
    } else if (widthMode == MeasureSpec.AT_MOST) {
      // Under AT_MOST, MATCH_PARENT takes the whole limit; any other setting caps the default. A
      // default of 48 px with a 40 px limit gives 40.
      width = getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT ? widthSize : Math.min(width, widthSize);
    }

    if (heightMode == MeasureSpec.EXACTLY) {
      height = heightSize;
    } else if (heightMode == MeasureSpec.AT_MOST) {
      height = getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT ? heightSize : Math.min(height, heightSize);
    }

    // Keep the swatch square along any side that is not fixed.
    if (width > height && heightMode != MeasureSpec.EXACTLY) {
      // A free side copies the larger one, so a width fixed at 100 with an UNSPECIFIED height
      // gives a 100 by 100 swatch.
      height = width;
    } else
      if (width < height && widthMode != MeasureSpec.EXACTLY) {
        width = height;
    }
    setMeasuredDimension(width, height);
  }
}
