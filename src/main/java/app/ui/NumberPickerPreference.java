/*
 * Keeps a double value that is shown in one NumberPicker, which is made once in the constructor
 * and moved into each new row view. The constructor reads the min, max and decimal places from the
 * XML attributes. onBindView pushes those settings and the current value into the picker. Picker
 * changes come back through onValueChange, which stores the value and persists it as a float. When
 * the preference is not persistent, the value survives instance-state saving through SavedState.
 */
package app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.melnovo.R;

/**
 * Custom implementation of a preference that shows a {@link app.ui.NumberPicker} as its value.
 * 
 */
public class NumberPickerPreference extends Preference implements NumberPicker.OnValueChangeListener
{
    /**
     * A single instance for the life of the preference; onCreateView moves it between row views
     * rather than creating new ones.
     */
    private NumberPicker picker;
    /**
     * Until XML attributes override them, the range is 0 to 100 with no decimal places.
     */
    private double minValue = 0.0;
    private double maxValue = 100.0;
    private double value = 0.0;
    private int decimalPlaces = 0;


    public NumberPickerPreference(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // The listener is only registered at the end of the constructor, after the attributes have
        // been read.
        this.picker = new NumberPicker(context);
        // Each row holds this preference's own picker, so it is never reused for another one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            setRecycleEnabled(false);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerPreference);
        final int count = attributes.getIndexCount();

        for (int i = 0; i < count; i++)
        {
            int index;

            // Any attribute other than min, max and decimalPlaces is ignored.
            switch (index = attributes.getIndex(i))
            {
                case R.styleable.NumberPickerPreference_min:
                    // Stored as a double but read as a float, so the XML bounds carry float
                    // precision only.
                    this.minValue = attributes.getFloat(index, (float) this.minValue);
                    break;
                case R.styleable.NumberPickerPreference_max:
                    this.maxValue = attributes.getFloat(index, (float) this.maxValue);
                    break;
                case R.styleable.NumberPickerPreference_decimalPlaces:
                    this.decimalPlaces = attributes.getInt(index, this.decimalPlaces);
                    break;
            }
        }

        // The TypedArray must not be touched after it is recycled, so every attribute is read in
        // the loop above.
        attributes.recycle();
        this.picker.setOnValueChangeListener(this);
    }


    /**
     * The value of the number picker has changed.
     * @param value
     * @return <code>true</code>
     */
    @Override
    public final boolean onValueChange(double value)
    {
        this.value = value;
        // Persisted as a float, so the stored copy loses double precision; for example, 0.1 is
        // saved as the nearest float.
        persistFloat((float) this.value);
        return true;
    }

    @Override
    protected View onCreateView(ViewGroup root)
    {
        // The picker is added to this row, so the row view returned by the superclass must be a
        // ViewGroup.
        ViewGroup result = (ViewGroup) super.onCreateView(root);
        ViewGroup pickerParent = (ViewGroup) this.picker.getParent();
        
        // We use this number picker, instead of creating a new one every time.
        if (pickerParent != result)
        {
            // A view can have only one parent, so the picker is detached from its old row first;
            // adding a child that still has a parent throws IllegalStateException.
            if (pickerParent != null)
            {
                pickerParent.removeView(this.picker);
            }

            // Add number picker to view.
            result.addView(this.picker, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        return result;
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);
        // Each bind reapplies the decimal places, the range and the value, so a moved picker
        // always shows this preference's settings.
        this.picker.setNumDecimalPlaces(this.decimalPlaces, 0.0, false);
        this.picker.setRange(this.minValue, this.maxValue);
        
        // This is for restoring a saved state.
        this.picker.setValue(this.value);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray attributes, int index)
    {
        // Returns a Float, which onSetInitialValue unboxes with a cast, so the two must agree on
        // the type.
        return attributes.getFloat(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        if (restoreValue)
        {
            // The current value, 0.0 unless already set, is the fallback when nothing has been
            // persisted.
            this.value = getPersistedFloat((float) this.value);
        }
        else
        {
            this.value = (Float) defaultValue;
            persistFloat((float) this.value);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        final Parcelable superState = super.onSaveInstanceState();
        
        if (isPersistent())
        {
            // No need to save instance state since it's persistent.
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.value = this.value;
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // Any other state, such as the plain superclass state returned while persistent, goes
        // straight to the superclass.
        if (!(state instanceof NumberPickerPreference.SavedState))
        {
            super.onRestoreInstanceState(state);
            return;
        }

        NumberPickerPreference.SavedState myState = (NumberPickerPreference.SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        this.value = myState.value;
        // Triggers a rebind, so onBindView pushes the restored value into the picker.
        notifyChanged();
    }
    
    // ******************************************************************************************
    // INNER CLASS
    // ******************************************************************************************
    /**
     * Holds state information.
     * 
     */
    static final class SavedState extends BaseSavedState
    {
        @SuppressWarnings("unchecked")
        public static final Parcelable.Creator<NumberPickerPreference.SavedState> CREATOR =
            new NumberPickerSavedStateCreator();
        double value;

        public SavedState(Parcel source)
        {
            super(source);
            // Reads in the same order that writeToParcel writes: the superclass fields first, then
            // the double.
            this.value = source.readDouble();
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeDouble(this.value);
        }

        public SavedState(Parcelable superState)
        {
            // value stays 0.0 here until onSaveInstanceState assigns it.
            super(superState);
        }
    }
}
