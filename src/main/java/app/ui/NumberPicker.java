package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Timer;

/**
 * Number picker has text input field with buttons on the right for number
 * input.
 * <p>
 * Program states
 * <ul>
 *   <li>Initial state: value not changed.
 *   <li>User presses buttons: value is changed, call #valueListener
 *   <li>User edits text input field: after a short delay the value is taken if it is in range,
 *   call #valueListener
 * </ul>
 */
public final class NumberPicker extends LinearLayout implements View.OnClickListener,
        TextView.OnEditorActionListener {

  public interface OnValueChangeListener {
    boolean onValueChange(double value);
  }

  /** Filters input text */
  final class DecimalInputFilter implements InputFilter {

    /** Reference to the outer picker */
    private NumberPicker picker = NumberPicker.this;

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                               int dend) {
      // Each accepted or deleted change restarts a 300 ms commit, so the typed value is taken only
      // after the user pauses. Returning null keeps the edit as entered; returning "" drops it.
      picker.textEdited = true;

      // deletion
      if (start == end) {
        if (picker.pendingCommit != null) {
          picker.pendingCommit.cancel();
        }

        picker.pendingCommit = new CommitTask(picker);
        picker.timer.schedule(picker.pendingCommit, scheduleDelay);
        return null;
      }

      // find index of decimal point if any
      int indexOfDecimal = -1;
      int destLength = dest.length();
      for (int i = 0; i < destLength; ++i) {
        char c = dest.charAt(i);
        if (c == '.' || c == ',') {
          indexOfDecimal = i;
          break;
        }
      }

      if (indexOfDecimal >= 0) {
        // decimal point is present
        if (source.equals(".") || source.equals(",")) {
          // A second separator is refused; '.' and ',' both count as the decimal point.
          return "";
        }
        // Edits that end before the separator touch the integer part, which has no digit limit.
        if (dend <= indexOfDecimal) {
          if (picker.pendingCommit != null) {
            picker.pendingCommit.cancel();
          }

          picker.pendingCommit = new CommitTask(picker);
          picker.timer.schedule(picker.pendingCommit, scheduleDelay);
          return null;
        }
        // Refuses edits after the separator once the fraction already holds decimalPlaces digits.
        // For "1.23" with 2 places: length 4 minus index 1 is 3, which is more than 2, so the edit
        // is refused.
        if (destLength - indexOfDecimal > decimalPlaces) {
          return "";
        }
      }

      if (picker.pendingCommit != null) {
        picker.pendingCommit.cancel();
      }

      picker.pendingCommit = new CommitTask(picker);
      picker.timer.schedule(picker.pendingCommit, scheduleDelay);
      return null;
    }

  }

  /**
   * Debounce delay in milliseconds for committing typed text.
   */
  private final int scheduleDelay = 300;

  /** Number decrement button */
  private final RepeatButton decrementButton;

  /** Number increment button */
  private final RepeatButton incrementButton;

  /** Scheduled task that commits typed text */
  private CommitTask pendingCommit;

  /** Number text field */
  final EditText textField;

  /** Property for {@link #getValue()} */
  double value;

  /** Value change listener */
  OnValueChangeListener valueListener;

  double minValue = -100;

  double maxValue = 100;

  /** Value increment/decrement used in buttons */
  private double step = 0.01;

  /** If to round values when incrementing/decrementing */
  private boolean roundValues = false;

  protected int decimalPlaces = 2;

  private Timer timer = new Timer();

  /** Text in the text field is changed by user */
  boolean textEdited;

  public NumberPicker(Context context) {
    this(context, null);
  }

  public NumberPicker(Context context, AttributeSet attrs) {
    super(context, attrs);

    setOrientation(LinearLayout.HORIZONTAL);

    textField = new EditText(context);
    textField.setMinEms(5);
    textField.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    textField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
            | InputType.TYPE_NUMBER_FLAG_DECIMAL);

    textField.setOnEditorActionListener(this);
    textField.setFilters(new InputFilter[] { new DecimalInputFilter() });
    textField.setSingleLine();

    decrementButton = new RepeatButton(context);
    decrementButton.setOnClickListener(this);
    decrementButton.setRepeatEnabled(true);
    decrementButton.setText(" - ");

    incrementButton = new RepeatButton(context);
    incrementButton.setOnClickListener(this);
    incrementButton.setRepeatEnabled(true);
    incrementButton.setText(" + ");

    LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    lp.weight = 1;
    addView(textField, lp);
    addView(decrementButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    addView(incrementButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

    updateText();
  }

  private void updateText() {
    int cursorPos = textField.getSelectionStart();
    int strLength = textField.getText().length();

    String str = decimalPlaces > 0 ? String.format(Locale.US, "%." + decimalPlaces + "f", value)
            : String.format(Locale.US, "%d", (int) value);
    textField.setText(str);

    // Keeps the cursor the same distance from the end of the text. For "1.5" with the cursor at
    // the end and 2 places, the text becomes "1.50" and the cursor moves to 4. getSelectionStart
    // gives -1 when there is no selection, hence the max.
    cursorPos = textField.getText().length() - (strLength - Math.max(cursorPos, 0));
    cursorPos = Math.max(cursorPos, 0);
    textField.setSelection(cursorPos);
  }

  private void clampValue() {
    if (value > maxValue) {
      value = maxValue;
    } else if (value < minValue) {
      value = minValue;
    }
  }

  /**
   * Takes the typed value if it parses, differs from the current value and lies within range.
   * The text field is left as typed. Used by the scheduled {@link CommitTask}.
   */
  void commitTextInRange() {
    String textFieldStr = String.valueOf(textField.getText());
    if (!"".equals(textFieldStr)) {
      try {
        double newValue = Double.parseDouble(textFieldStr);
        // Out-of-range text is ignored, not clamped, so a partly typed number is not forced to a
        // bound. textEdited stays set so the next commitText still clamps it.
        if (newValue != value && newValue >= minValue && newValue <= maxValue) {
          value = newValue;
          textEdited = false;
          if (valueListener != null) {
            valueListener.onValueChange(value);
          }
        }
      } catch (NumberFormatException nfe) {
        // text is not a number yet, keep the current value
      }
    }
  }

  /** Updates value from edit text */
  private void commitText() {
    // Empty text restores the current value's text. Unparsable text keeps the value, and the flag
    // is still cleared below.
    if (textEdited) {
      String textFieldStr = String.valueOf(textField.getText());
      if ("".equals(textFieldStr)) {
        updateText();
      } else {
        try {
          double newValue = Double.parseDouble(textFieldStr);
          if (newValue != value) {
            value = newValue;
            clampValue();
            updateText();

            if (valueListener != null) {
              valueListener.onValueChange(value);
            }
          }
        } catch (NumberFormatException nfe) {
          // text is not a number, keep the current value
        }
      }
      textEdited = false;
    }
  }

  /**
   * Increment value.
   *
   * @param direction
   *          step direction, 1 or -1
   * @param buttonStepInterval
   *          step multiplier reported by the pressed button
   */
  private void adjust(int direction, double buttonStepInterval) {
    // take a typed value that was not yet committed into #value
    commitText();

    if (roundValues) {
      // Whole steps to move. A stepAmount below 0.5 rounds to 0 and moves nothing.
      long k = Math.round(direction * buttonStepInterval);
      double prevValue = value;
      // round to step
      long steps = Math.round(prevValue / step) + k;
      value = steps * step;
      // if the formatted value is same as the original one, keep stepping
      if (k != 0) {
        String text = String.format(Locale.US, "%." + decimalPlaces + "f", prevValue);
        String txtValue = String.format(Locale.US, "%." + decimalPlaces + "f", value);
        // When step is finer than the shown places, single steps would not change the text, so
        // stepping continues until it does.
        while (txtValue.compareTo(text) == 0) {
          steps += k;
          value = steps * step;
          txtValue = String.format(Locale.US, "%." + decimalPlaces + "f", value);
        }
      }
      // round to decimal places
      double newValue = steps * step;
      // Negative place counts are rejected here; the format strings above need 0 or more.
      if (decimalPlaces < 0) {
        throw new IllegalArgumentException();
      }
      // Removes binary error from steps * step. 3 * 0.1 is 0.30000000000000004, which becomes 0.3.
      value = BigDecimal.valueOf(newValue).setScale(decimalPlaces, RoundingMode.HALF_UP)
              .doubleValue();
    } else {
      value += step * buttonStepInterval * direction;
    }

    clampValue();
    updateText();

    if (valueListener != null) {
      valueListener.onValueChange(value);
    }
  }

  @Override
  public void onClick(View v) {
    if (v == decrementButton) {
      adjust(-1, decrementButton.stepAmount);
    } else if (v == incrementButton) {
      adjust(1, incrementButton.stepAmount);
    }
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    if (v == textField) {
      commitText();
    }
    // false lets the editor's default action still run after the commit.
    return false;
  }

  private void updateInputType() {
    int inputType = InputType.TYPE_CLASS_NUMBER;
    // The sign key is offered only when the range allows negatives.
    if (minValue < 0 || maxValue < 0) {
      inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
    }
    if (decimalPlaces > 0) {
      inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }
    textField.setInputType(inputType);
  }

  /** Sets decimal place number. 0 for no decimal part. A step of 0 means one unit of the last place. */
  public void setNumDecimalPlaces(int decimalPlaces, double step, boolean roundValues) {
    this.decimalPlaces = decimalPlaces;
    this.step = step;
    if (this.step == 0) {
      // For example, 2 places gives a step of 0.01.
      this.step = 1 / Math.pow(10, decimalPlaces);
    }
    this.roundValues = roundValues;
    updateInputType();
    commitText();
    updateText();
  }

  public void setRange(double min, double max) {
    if (min > max) {
      throw new IllegalArgumentException();
    }
    minValue = min;
    maxValue = max;
    updateInputType();
    // Pending typed text is committed before the new range clamps it.
    commitText();
    clampValue();
    updateText();
  }

  public void setValue(double value) {
    this.value = value;
    clampValue();
    updateText();
  }

  public double getValue() {
    // Takes text typed but not yet committed, so the returned value matches the field.
    commitText();
    return value;
  }

  public void setTextSize(int unit, float size) {
    textField.setTextSize(unit, size);
    decrementButton.setTextSize(unit, size);
    incrementButton.setTextSize(unit, size);
  }

  public void setTypeface(Typeface typeface) {
    textField.setTypeface(typeface);
    decrementButton.setTypeface(typeface);
    incrementButton.setTypeface(typeface);
  }

  public void setOnValueChangeListener(OnValueChangeListener listener) {
    this.valueListener = listener;
  }

}
