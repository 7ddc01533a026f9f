/*
 * Picture drawable that swaps between a normal and a pressed picture as the drawable state
 * changes. By default it draws the current picture scaled to fit its bounds, keeping the aspect
 * ratio, and centred.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.drawable.PictureDrawable;

public final class PictureCache extends PictureDrawable {
	private Rect bounds;
	private Picture pressedPicture;
	private boolean scaleToFit;
	private Picture normalPicture;

	public PictureCache(Picture normal, Picture pressed) {
		super(normal);
		scaleToFit = true;
		bounds = new Rect();
		normalPicture = normal;
		pressedPicture = pressed;
	}

	@Override
	public final void draw(Canvas canvas) {
		if (scaleToFit) {
			// The bounds rect is reused on each draw and shrunk and shifted in place.
			copyBounds(bounds);

			float width = getIntrinsicWidth();
			float height = getIntrinsicHeight();

			float scaleX = bounds.width() / width;
			float scaleY = bounds.height() / height;
			float targetWidth, targetHeight;

			// The smaller scale factor wins. For example, a 100x50 picture in 200x200 bounds
			// scales by 2 to 200x100 and is shifted down by 50.
			if (scaleX < scaleY) {
				targetWidth = width * scaleX;
				targetHeight = height * scaleX;
			} else {
				targetWidth = width * scaleY;
				targetHeight = height * scaleY;
			}

			float offsetX = (bounds.width() - targetWidth) / 2.0f;
			float offsetY = (bounds.height() - targetHeight) / 2.0f;

			bounds.right = bounds.left + (int) targetWidth;
			bounds.bottom = bounds.top + (int) targetHeight;
			bounds.offset((int) offsetX, (int) offsetY);
			canvas.drawPicture(getPicture(), bounds);
		} else {
			super.draw(canvas);
		}
	}

	@Override
	public final boolean setState(int[] stateSet) {
		super.setState(stateSet);

		boolean found = false;
		int i = 0;
		// Any state_pressed entry selects the pressed picture, otherwise the normal one is
		// restored; either way a change is reported.
		while (i < stateSet.length) {
			if (stateSet[i] == android.R.attr.state_pressed) {
				found = true;
				setPicture(found ? pressedPicture : normalPicture);
				invalidateSelf();
				return true;
			}
			++i;
		}

		setPicture(found ? pressedPicture : normalPicture);
		invalidateSelf();
		return true;
	}

}
