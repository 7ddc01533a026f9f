/*
 * Value-change listener that stores each new number in its FieldSpec and forwards it, with the
 * spec's two handles and text, to NameValueBox.onValueChanged; it always returns true.
 */
package app.ui;

import com.melnovo.NameValueBox;

public final class NumberPickerBinding implements NumberPicker.OnValueChangeListener {
    private final NameValueBox.FieldSpec binding;

    public NumberPickerBinding(NameValueBox.FieldSpec fieldSpec) {
        this.binding = fieldSpec;
    }

    @Override
	public final boolean onValueChange(double value) {
		this.binding.numberValue = value;
		NameValueBox.onValueChanged(this.binding.callbackHandle, this.binding.lookupHandle, this.binding.numberValue, this.binding.text);
		return true;
	}
}
