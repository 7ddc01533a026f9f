/*
 * Toolbar helper that inflates the styled_label layout and underlines its label. Because flags is
 * set to 255, bit 1 is always on, so the label always gets state-dependent text colors and the
 * container a vertical gradient background.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import com.melnovo.MenuActivity;
import com.melnovo.R;

public final class StyledLabel extends ToolbarHelper {

	private int backgroundColor;
	private int enabledColor;
	private int flags;
	private int disabledColor;
	private TextView label;

	public StyledLabel(MenuActivity activityHost) {
		super(activityHost, R.layout.styled_label);
		disabledColor = Color.LTGRAY;
		enabledColor = Color.WHITE;
		backgroundColor = Color.DKGRAY;
		label = container.findViewById(R.id.label);
		label.getPaint().setUnderlineText(true);
		flags |= 255;
		if ((flags & 1) != 0) {
			// The first matching state row wins. Enabled plus pressed or focused gives white;
			// enabled alone, and every other state, gives light gray.
			label.setTextColor(new ColorStateList(new int[][] {
					new int[] {
							android.R.attr.state_enabled, android.R.attr.state_pressed
					}, new int[] {
							android.R.attr.state_enabled, android.R.attr.state_focused
					}, new int[] {
						android.R.attr.state_enabled
						}, new int[0]
					}, new int[] {
						enabledColor, enabledColor, disabledColor, disabledColor
					}));
			// darker shade of the background color for the top of the gradient
			float[] array = new float[3];
			Color.colorToHSV(backgroundColor, array);
			// Dividing the HSV value by 1.8 darkens the background color. Only the top gradient
			// stop uses it; the other four stops are dark gray.
			array[2] = array[2] / 1.8F;
			int darkerColor = Color.HSVToColor(array);
			int colors[] = {
				darkerColor,
				Color.DKGRAY,
				Color.DKGRAY,
				Color.DKGRAY,
				Color.DKGRAY
			};
			GradientDrawable gradientdrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
			gradientdrawable.setSize(100, 10);
			gradientdrawable.setCornerRadius(0);
			container.setBackgroundDrawable(gradientdrawable);
		}
	}
}
