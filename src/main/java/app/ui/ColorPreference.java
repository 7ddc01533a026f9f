/*
 * Preference that holds one colour int, shows it in a swatch view added to its row, and opens a
 * ColorGridView as its dialog content. The grid's ColorPickListener gets this preference, which is
 * why persistInt is widened. onSetInitialValue loads the colour from storage or the XML default.
 * onBindView pushes the colour into the swatch. Across instance-state saves the colour travels in
 * a ColorSavedState, along with the picker's own state while the dialog is open.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A {@link DialogPreference} that stores a color as an int and shows it as a swatch.
 */
public class ColorPreference extends DialogPreference {
	/**
	 * Current colour: black until onSetInitialValue or a restored state replaces it.
	 */
	int color = Color.BLACK;
	/**
	 * Non-null from onCreateDialogView until onDialogClosed, and onSaveInstanceState only saves
	 * picker state inside that window.
	 */
	private ColorGridView colorPicker;
	ColorSwatchView colorSwatch;

	public ColorPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		colorSwatch = new ColorSwatchView(context);
		// Each row holds this preference's own swatch, so it is never reused for another one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			setRecycleEnabled(false);
	}

	public ColorPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		ViewGroup newparent = (ViewGroup) super.onCreateView(parent);
		// One swatch object serves every row view the superclass builds. It is detached from its
		// old parent first, because Android rejects addView for a child that already has a parent.
		ViewGroup swatchParent = (ViewGroup) colorSwatch.getParent();
		if (swatchParent != newparent) {
			if (swatchParent != null) {
				swatchParent.removeView(colorSwatch);
			}
			newparent.addView(colorSwatch);
		}
		return newparent;
	}

	@Override
	protected View onCreateDialogView() {
		super.onCreateDialogView();
		if (colorPicker == null) {
			colorPicker = new ColorGridView(getContext());
		}
		// The listener is set on every call, whether the picker was just made or kept from an
		// earlier call.
		colorPicker.listener = new ColorPickListener(this);
		return colorPicker;
	}

	@Override
	protected boolean persistInt(int value) {
		// Widened to the package, for ColorPickListener.
		return super.persistInt(value);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		colorSwatch.setColor(color);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Dropping the picker makes the next open build a fresh grid, and stops later saves from
		// including picker state.
		colorPicker = null;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Reads the XML default as an int, falling back to black when the attribute has no value.
		return a.getInt(index, Color.BLACK);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// When restoring, the stored int is read with the current colour as fallback. Otherwise
		// the XML default is taken and written to storage at once.
		if (restoreValue) {
			color = getPersistedInt(color);
		} else {
			color = (Integer) defaultValue;
			persistInt(color);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		final ColorSavedState myState = new ColorSavedState(superState);
		myState.color = color;
		if (colorPicker != null) {
		  myState.pickerState = colorPicker.onSaveInstanceState();
		}
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The state must be a ColorSavedState, as made by onSaveInstanceState above.
		ColorSavedState myState = (ColorSavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		color = myState.color;
		if (colorPicker != null && myState.pickerState != null) {
			colorPicker.onRestoreInstanceState(myState.pickerState);
		}
		// notifyChanged makes the row rebind, and onBindView then shows the restored colour in the
		// swatch.
		notifyChanged();
	}

	/**
	 * The parcel holds the super state, then the colour int, then the picker parcelable, and the
	 * Parcel constructor must read them in that same order.
	 */
	static final class ColorSavedState extends Preference.BaseSavedState {
		int color;
		Parcelable pickerState;
		public static final Parcelable.Creator<ColorSavedState> CREATOR = new ParcelStateCreator();

		public ColorSavedState(Parcel source) {
			super(source);
			color = source.readInt();
			// A null loader means the default class loader. If the parcelable cannot be read,
			// pickerState stays null and restore skips the picker.
			try { pickerState = source.readParcelable(null); }
			catch (BadParcelableException e) { pickerState = null; }
		}

		@Override
		public final void writeToParcel(Parcel target, int flags) {
			super.writeToParcel(target, flags);
			target.writeInt(color);
			target.writeParcelable(pickerState, flags);
		}

		/**
		 * Used when saving: color and pickerState are filled in afterwards by onSaveInstanceState.
		 */
		public ColorSavedState(Parcelable superState) {
			super(superState);
		}
	}

}
