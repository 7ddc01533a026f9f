/*
 * Supplies DynamicDrawableSpan with one CircleBulletDrawable, built once from the size, colour and
 * fill flag, so every call to getDrawable returns that same instance.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

final class CircleBulletSpan extends DynamicDrawableSpan {

    private final CircleBulletDrawable drawable;

    CircleBulletSpan(float radius, int color, boolean fill) {
        drawable = new CircleBulletDrawable(radius, color, fill);
    }

    @Override // android.text.style.DynamicDrawableSpan
    public final Drawable getDrawable() {
        return drawable;
    }
}
