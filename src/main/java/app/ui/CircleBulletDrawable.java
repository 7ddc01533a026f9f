/*
 * Draws a filled or outlined circle sized to sit on a line of text. The constructor treats its
 * size argument as a text size and builds a box from the font's top and bottom metrics and the
 * width of the letter M. That box becomes the bounds, and draw centres the circle in it.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

final class CircleBulletDrawable extends Drawable {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF bounds = new RectF();
    private boolean filled;
    private int color;
    private float radius;
    private Paint.FontMetrics metrics;


    CircleBulletDrawable(float newRadius, int newColor, boolean newFilled) {
        filled = newFilled;
        color = newColor;
        radius = newRadius;

        // The size argument sets only the text size; the circle's size comes from the measured box
        // below.
        paint.setTextSize(newRadius);

        metrics = paint.getFontMetrics();
        bounds.top = metrics.top;
        bounds.bottom = metrics.bottom;
        bounds.left = 0.0f;
        bounds.right = paint.measureText("M");

        // Font metrics top is negative above the baseline, so the box reaches above zero; the int
        // casts truncate toward zero.
        this.setBounds((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
    }


    @Override // android.graphics.drawable.Drawable
    public final void draw(Canvas canvas) {
        paint.setColor(color);
        if(filled) {
            paint.setStyle(Paint.Style.FILL);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }
        // The radius is the width divided by 2.3, a little under half, so the circle fits inside
        // the box; a width of 23 px gives a radius of 10.
        canvas.drawCircle(bounds.left + (bounds.width() / 2f), bounds.top + (bounds.height() / 2f), bounds.width() / 2.3f, paint);
    }

    @Override // android.graphics.drawable.Drawable
    public final int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override // android.graphics.drawable.Drawable
    public final void setAlpha(int alpha) {
    }

    @Override // android.graphics.drawable.Drawable
    public final void setColorFilter(ColorFilter cf) {
    }
}
