package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

/**
 * A view which is capable of displaying compound drawables and text.
 * 
 * <p>
 * Additionally, allows changing compound drawable pads.
 * </p>
 * 
 */
public final class IconTextView extends View {

	/**
	 * Style 0 means no icon: updateLayout does not load one and onDraw does not draw one.
	 */
	public static int				ALIGN_NONE				= 0,
									ALIGN_END				= 1;
	private static int				ALIGN_TOP				= 2;
	private static int				defaultPaddingDp		= 3,
									defaultIconPaddingDp	= 3;

	/** Icon alignment. */
	private int						style					= ALIGN_END;
	/**
	 * Bit 0x80 of dirtyFlags reloads the icon for this id.
	 */
	private int						iconId					= IconResolver.iconId0;
	/** Gap between the icon and the text. */
	private int						iconPadding;
	private int						textOffsetY;
	/** When set, layout updates are skipped. */
	public boolean					layoutFrozen;
	/** Bit flags of the parts that need updating. */
	private int						dirtyFlags;
	private Drawable				icon;
	private String					text;
	/** Context text colors. */
	private ColorStateList			textColors;
	private StaticLayout			textLayout;
	/** Paint used for drawing the text. */
	public TextPaint				textPaint				= new TextPaint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Fixes the desired width whatever the text is, so setText needs no new measure pass.
	 */
	private String					measureSample			= "MMMMMMMMMMMp"; // 11x fat 'm'
	/** State tracking for icon. */
	private int[]					stateSet				= new int[5];
	/** The full view bounds. */
	private Rect					bounds					= new Rect();
	/** Content area inside the padding. */
	private Rect					contentRect				= new Rect();
	private Rect					iconBounds				= new Rect();
	private Rect					textBounds				= new Rect();


	public IconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		try {
			// setLayerType is missing on older platforms, where calling it throws
			// NoSuchMethodError.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (NoSuchMethodError e) {
			// Not available on this platform; keep the default layer type.
		}
	}

	public IconTextView(Context context) {
		// Only this constructor sets the default padding and marks everything dirty. Inflated
		// views rely on onSizeChanged and the setters to set flags.
		this(context, null);
		// Compute padding and pad
		int padding = UiUtils.dipToPx(context, defaultPaddingDp);
		setPadding(padding, padding, padding, padding);
		// Compute icon padding
		setCompoundDrawablesPadding(UiUtils.dipToPx(context, defaultIconPaddingDp));
		// 0xFFF sets every flag bit, so the first updateLayout does a full pass.
		dirtyFlags = 0xFFF;
	}

	/**
	 * Recomputes the dirty parts of the layout unless {@link #layoutFrozen} is set.
	 */
	public final void updateLayout() {
		if (layoutFrozen) {
			return;
		}
		// 0x73 = size | text | padding | style | icon gap: any of these needs the bounds and the
		// text layout rebuilt.
		if ((dirtyFlags & 0x73) >= 1) {
			// Measure the full view's bounds
			bounds.set(0, 0, getWidth(), getHeight());

			// Infer the content's bounds (padding box).
			contentRect.set(bounds);
			contentRect.left += getPaddingLeft();
			contentRect.top += getPaddingTop();
			contentRect.right -= getPaddingRight();
			contentRect.bottom -= getPaddingBottom();

			// Lay out the icon and the text inside the content area
			if (text != null && contentRect.width() > 0 && contentRect.height() > 0) {
				iconBounds.set(contentRect);
				textBounds.set(contentRect);

				// [ M ][text]
				//
				// [ M ]
				// [text]
				if (style == ALIGN_TOP) {
					// The icon side equals the width of "MMp" in the current paint, so the icon
					// scales with the text size.
					iconBounds.bottom = iconBounds.top + Math.round(textPaint.measureText("MMp"));
					textBounds.top = iconBounds.bottom + iconPadding;
					textOffsetY = 0;
				}

				else if (style == ALIGN_END) {
					iconBounds.right = iconBounds.left + Math.round(textPaint.measureText("MMp"));
					textBounds.left = iconBounds.right + iconPadding;
				}

				textLayout = new StaticLayout(text, textPaint, textBounds.width(),
						Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
				int textHeight = textLayout.getHeight();

				// center the text vertically in its bounds
				if (style == ALIGN_END || style == ALIGN_NONE) {
					// Centers the text vertically. For example, bounds 100 px tall and text 40 px
					// give an offset of 30. Top alignment keeps 0.
					textOffsetY = (textBounds.height() - textHeight) / 2;
				}
			} else {
				// No layout
				contentRect.setEmpty();
			}
		}

		// Update state set for the icon to select the Drawable colors
		if ((dirtyFlags & 4) >= 1 && textColors != null) {
			// Cleared first so that states dropped since the last pass do not linger.
			Arrays.fill(stateSet, 0);
			int i = 0;
			if (isEnabled()) {
				stateSet[i++] = android.R.attr.state_enabled;
			}
			if (isPressed()) {
				stateSet[i++] = android.R.attr.state_pressed;
			}
			if (isFocused()) {
				stateSet[i++] = android.R.attr.state_focused;
			}
			if (isSelected()) {
				stateSet[i] = android.R.attr.state_selected;
			}
			int stateSetColor = textColors.getDefaultColor();
			stateSetColor = textColors.getColorForState(stateSet, stateSetColor);
			textPaint.setColor(stateSetColor);
		}

		// Reload the icon when its colors, its id or the style changed.
		if ((dirtyFlags & 0xA8) >= 1 && style != ALIGN_NONE) {
			int color = Color.BLACK;
			int pressedColor = Color.WHITE;

			if (textColors != null) {
				color = textColors.getColorForState(new int[] {}, Color.BLACK);
				pressedColor =
						textColors.getColorForState(new int[] { android.R.attr.state_enabled,
								android.R.attr.state_pressed }, Color.BLACK);
			}
			icon =
					IconResolver.loadDrawable(getContext(), iconId, color, pressedColor);
		}
		// Clears every bit, including ones that no block above reads.
		dirtyFlags = 0;
	}

	/**
	 * Sets the gap between the icon and the text.
	 * 
	 * @param padding
	 */
	public final void setCompoundDrawablesPadding(int padding) {

		if (iconPadding != padding) {
			iconPadding = padding;

			// The gap changes the end-aligned desired width, so a new measure is requested as well
			// as a redraw.
			dirtyFlags |= 0x40;
			requestLayout();
			invalidate();
		}
	}

	/**
	 * Modifies the padding if it does not match.
	 * 
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	@Override
	public final void setPadding(int left, int top, int right, int bottom) {
		if (getPaddingLeft() != left || getPaddingRight() != right || getPaddingTop() != top
				|| getPaddingBottom() != bottom) {
			super.setPadding(left, top, right, bottom);

			dirtyFlags |= 0x10;
			requestLayout();
			invalidate();
		}
	}

	/**
	 * Updates the state for the drawable.
	 */
	@Override
	protected final void drawableStateChanged() {
		super.drawableStateChanged();

		// The state bit must be set and updateLayout run before setState, or the icon would get
		// the previous stateSet. If layoutFrozen is set, stateSet stays as it was.
		dirtyFlags |= 4;
		updateLayout();
		if (icon != null) {
			icon.setState(stateSet);
		}
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		// Force the layout to update, in case a state or something has changed
		updateLayout();

		// Draw every element
		if (textLayout != null) {
			// The canvas is shifted back afterwards so the icon is drawn in view coordinates.
			int tx = textBounds.top + textOffsetY;

			canvas.translate(textBounds.left, tx);
			textLayout.draw(canvas);
			canvas.translate(-textBounds.left, -tx);
		}

		if (style != ALIGN_NONE && icon != null) {
			icon.setBounds(iconBounds);
			icon.draw(canvas);
		}
	}

	/**
	 * Notifies that the size has changed.
	 * 
	 * @param w
	 *        new width.
	 * @param h
	 *        new height.
	 * @param oldw
	 *        old width.
	 * @param oldh
	 *        old height.
	 */
	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The layout is not rebuilt here; the next onDraw picks up the size bit.
		dirtyFlags |= 1;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Measures the view.
	 * 
	 * @param widthMeasureSpec
	 *        width encoded measure spec information.
	 * @param heightMeasureSpec
	 *        height encoded measure spec information.
	 */
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec), h =
				MeasureSpec.getSize(heightMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// For example, a 120 px sample with 6 px padding on each side gives 132. End alignment
		// with a 30 px icon and a 4 px gap gives 166.
		int desiredWidth =
				Math.round(textPaint.measureText(measureSample)) + getPaddingLeft()
						+ getPaddingRight();
		int desiredHeight;

		if (style == ALIGN_END) {
			desiredWidth += (Math.round(textPaint.measureText("MMp")) + iconPadding);
		}

		// The desired height is two text lines and, if needed, the icon size
		int lineHeight = (int) Math.ceil(textPaint.descent() - textPaint.ascent());
		// For example, 20 px lines with 6 px padding top and bottom give 52. Top alignment with a
		// 4 px gap adds 44, giving 96.
		desiredHeight =
				2 * lineHeight + getPaddingTop()
						+ getPaddingBottom();

		if (style == ALIGN_TOP) {
			desiredHeight = (int) (desiredHeight + (lineHeight * 2.0f + iconPadding));
		}

		// Now adjust the desired size to be in bounds. Prioritize the specified dimension if
		// EXACTLY defined.
		if (widthMode == MeasureSpec.EXACTLY) {
			desiredWidth = w;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			// Under AT_MOST, MATCH_PARENT takes the whole offered size instead of the smaller
			// desired one.
			if (getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT) {
				desiredWidth = w;
			} else {
				desiredWidth = Math.min(desiredWidth, w);
			}
		}

		if (heightMode == MeasureSpec.EXACTLY) {
			desiredHeight = h;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			// If the size is dependent on the size of the parent layout, set the view size to
			// the parent layout size as maximum size of view.
			if (getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT) {
				desiredHeight = h;
			} else {
				// The layout is dependent on the view size instead.
				desiredHeight = Math.min(desiredHeight, h);
			}
		}

		// Ask the view to use this dimension
		setMeasuredDimension(desiredWidth, desiredHeight);
	}

	/**
	 * Sets the icon alignment to either {@link app.ui.IconTextView#ALIGN_END ALIGN_END} or
	 * {@link app.ui.IconTextView#ALIGN_TOP ALIGN_TOP}.
	 * 
	 * @param style
	 *        a defined alignment position.
	 */
	public final void setStyle(int style) {
		if (style != this.style) {
			this.style = style;

			dirtyFlags |= 0x20;
			updateLayout();
			invalidate();
		}
	}

	/**
	 * Changes the displayed text.
	 * 
	 * @param text
	 */
	public final void setText(String text) {

		// Returns early only when the same non-null instance is passed again. An equal but
		// distinct String still marks the text dirty.
		if (text == this.text && text != null
				&& (this.text != null && text.compareTo(this.text) == 0)) {
			return;
		}

		this.text = text;
		dirtyFlags |= 2;
		invalidate();
	}

	/**
	 * Sets the default text color.
	 * 
	 * @param textColors
	 */
	public final void setTextColor(ColorStateList textColors) {
		this.textColors = textColors;
		// Bit 8 only reloads the icon. textPaint takes these colors when bit 4 is next handled, on
		// a drawable state change.
		dirtyFlags |= 8;
		invalidate();
	}

	/**
	 * Changes the icon.
	 * 
	 * @param iconId
	 *        the icon identifier.
	 */
	public final void setIconId(int iconId) {
		if (this.iconId != iconId) {
			this.iconId = iconId;
			dirtyFlags |= 0x80;
			// Applied at once rather than at the next draw, so the icon field is current right
			// after this call.
			updateLayout();
			invalidate();
		}
	}
}
