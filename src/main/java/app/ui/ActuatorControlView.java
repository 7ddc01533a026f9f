/*
 * Provides a control bar where the user picks one ParameterFormatter entry from a spinner and sets
 * a value for it with up to eight RepeatButtons, shown in a ValueView. Selecting an index resets
 * currentValue to the item's minRange, chooses between a minus/plus pair and one button per whole
 * value, and reports the index to the ControlListener. A button click changes currentValue,
 * freezes the display and reports the new value through the same listener. Measuring puts
 * everything in one row, or moves the spinner onto its own row when the estimated row width does
 * not fit.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.melnovo.R;

/**
 * The view is its own listener: each of its eight buttons calls onClick, and the spinner calls
 * onItemSelected and onNothingSelected.
 */
public final class ActuatorControlView
extends ViewGroup
implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * The double overload is called after a button press with the new currentValue. The int
     * overload is called after each selection change with the index, including -1 when the
     * selection is cleared. onBarShown is called when the bar is activated without the silent
     * flag.
     */
    public interface ControlListener {
        void onValueChanged(double value);
        void onValueChanged(int actuatorIndex);
        void onBarShown();
    }

    /**
     * Reads owner.actuatorItems on every call, so after setActuatorItems replaces the array,
     * notifyDataSetChanged is enough to refresh the spinner. Each label is the item's name field.
     */
    final class ActuatorSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
        private ActuatorControlView owner = ActuatorControlView.this;

        @Override
        public final int getCount() {
            // A null array counts as an empty list, so the spinner can exist before any items are
            // set.
            return owner.actuatorItems == null ? 0 : owner.actuatorItems.length;
        }

        @Override
        public final Object getItem(int position) {
            return owner.actuatorItems[position];
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView is reused as it is. Only a newly inflated view gets
            // buttonsTextSize, in pixels, the unit setButtonsTextSizePx stores.
            TextView textView = (TextView)convertView;
            if (convertView == null) {
                textView = (TextView)View.inflate(owner.getContext(),
                        android.R.layout.simple_spinner_item,
                        null);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, owner.buttonsTextSize);
            }
            textView.setText(owner.actuatorItems[position].name);
            return textView;
        }

        @Override
        public final View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView)convertView;
            if (convertView == null) {
                textView = (TextView)View.inflate(owner.getContext(),
                        android.R.layout.simple_spinner_dropdown_item,
                        null);
            }
            textView.setText(owner.actuatorItems[position].name);
            return textView;
        }
    }

    public ActuatorControlView(Context context) {
        this(context, null);
    }

    public ActuatorControlView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundResource(R.drawable.actuator_bar);

        actuatorSpinner = new Spinner(context);
        actuatorSpinner.setAdapter(new ActuatorSpinnerAdapter());
        actuatorSpinner.setOnItemSelectedListener(this);

        valueDisplay = new ValueView(context);
        valueDisplay.setPadding((int)UiUtils.dipToPxFloat(getContext(), 3f),
                (int)UiUtils.dipToPxFloat(getContext(), 2f),
                (int)UiUtils.dipToPxFloat(getContext(), 3f),
                (int)UiUtils.dipToPxFloat(getContext(), 5f));

        // The border padding is subtracted from the available size in onMeasure and used as the
        // children's starting offsets in onLayout.
        int borderWidth = (int)UiUtils.dipToPxFloat(getContext(), 3f);
        setPadding(borderWidth, borderWidth, borderWidth, borderWidth);

        // All eight buttons are created once and reused, with ids 1000 to 1007. They start GONE,
        // and refreshButtons shows only the ones the selected item needs.
        buttons = new RepeatButton[8];
        for (int i = 0; i < buttons.length; i++) {
            RepeatButton button = new RepeatButton(context);
            button.setOnClickListener(this);
            button.setId(1000 + i);
            button.setVisibility(GONE);
            buttons[i] = button;
        }

        addView(actuatorSpinner);
        addView(valueDisplay);
        for (int i = 0; i < buttons.length; i++) {
            addView(buttons[i]);
        }

        // Both text sizes are set only after the children exist, because the setters write to
        // valueDisplay, the spinner's child and every button.
        setValueTextSizePx(UiUtils.ptToPx(context, 7f));
        setButtonsTextSizePx(UiUtils.ptToPx(context, 7f));
        // The bar starts hidden with no selection. Because selectedIndex is already -1, the call
        // to setActuatorIndex(-1) returns early and notifies no one.
        setBarActivated(false, true);
    }

    /**
     * Chooses what the display shows, checked in this order. With no selection, value and units
     * are blank. An item without the flag that is not frozen shows "?". If statusCode is not valid
     * and force is false: 14 blanks the value, 32 leaves the existing text, and any other code
     * shows "Error!". Otherwise the display shows the formatted currentValue. onClick passes force
     * true, so a clicked value is always shown.
     */
    final void updateValueDisplay(boolean force) {
        if (selectedIndex == -1) {
            valueDisplay.setValue("");
            valueDisplay.setUnits("");
            return;
        }
        ParameterFormatter item = actuatorItems[selectedIndex];
        valueDisplay.setUnits(item.unit);
        valueDisplay.setFrozen(frozen);
        // Without flag 0x2 the value is only shown once it has been set from this bar
        if ((item.flags & 2) == 0 && !frozen) {
            valueDisplay.setValue("?");
            return;
        }
        // statusCode is package-visible. Inside this class only setActuatorIndex assigns it,
        // setting it to 14, so just after a selection a flagged item shows a blank value.
        if (!KeyUtils.isValid(statusCode) && !force) {
            if (statusCode == 14) {
                valueDisplay.setValue("");
                return;
            }
            if (statusCode != 32) {
                valueDisplay.setValue("Error!");
            }
            return;
        }
        StringBuffer buffer = item.format(currentValue, item.precision);
        valueDisplay.setValue(buffer.toString());
    }

    public final void setEventListener(ControlListener listener) {
        eventListener = listener;
    }

    /**
     * Compares by reference, so passing the same array again does nothing even if its contents
     * changed. The selection is cleared first, which notifies the listener with -1. pendingIndex
     * is reset so that reactivating the bar does not restore an index into the new array.
     */
    public final void setActuatorItems(ParameterFormatter[] value) {
        if (value != actuatorItems) {
            setActuatorIndex(-1);
            actuatorItems = value;
            pendingIndex = -1;
            ((BaseAdapter)actuatorSpinner.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Expects every button to be GONE already, because setActuatorIndex hides all of them before
     * calling this. Plus/minus mode uses buttons 0 (minus) and 1 (plus) with auto-repeat.
     * Otherwise one button is shown for each whole value from (int)minRange up to (int)maxRange,
     * each labelled with item.format.
     */
    final void refreshButtons() {
        if (selectedIndex == -1 || actuatorItems == null) {
            return;
        }
        ParameterFormatter item = actuatorItems[selectedIndex];
        if (plusMinusMode) {
            buttons[0].setText(" - ");
            buttons[0].setVisibility(VISIBLE);
            buttons[0].setRepeatEnabled(true);
            buttons[1].setText(" + ");
            buttons[1].setVisibility(VISIBLE);
            buttons[1].setRepeatEnabled(true);
            return;
        }
        int startValue = (int)item.minRange;
        int endValue = (int)item.maxRange;
        int buttonIndex = 0;
        // The loop stops at value 8 or after eight buttons, whichever comes first. Example:
        // minRange 5 and maxRange 10 show buttons for 5, 6 and 7, then stop. The int cast
        // truncates, so a minRange of 1.7 starts at 1.
        for (int value = startValue; value <= endValue; value++) {
            if (value < 8 && buttonIndex < 8) {
                buttons[buttonIndex].setText(item.format(value, item.precision));
                // The Integer tag is the value that onClick reads back in list mode.
                buttons[buttonIndex].setTag(value);
                buttons[buttonIndex].setVisibility(VISIBLE);
                buttons[buttonIndex].setRepeatEnabled(false);
                ++buttonIndex;
            } else break;
        }
    }

    /**
     * Returns at once if the index is unchanged. Otherwise it hides all buttons. For a real index
     * it stores pendingIndex, resets the value to minRange, sets statusCode to 14, clears frozen,
     * redraws and rebuilds the buttons. An index of -1 leaves pendingIndex alone, so
     * setBarActivated(true) can restore the earlier selection. The listener is told the index
     * either way.
     */
    public final void setActuatorIndex(int index) {
        if (index == selectedIndex) {
            return;
        }
        // selectedIndex is assigned before the spinner is moved. If setSelection calls
        // onItemSelected with the same position, the equality check at the top returns early
        // instead of repeating the reset.
        selectedIndex = index;
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setVisibility(GONE);
        }
        if (index != -1) {
            pendingIndex = selectedIndex;
            ParameterFormatter item = actuatorItems[index];
            currentValue = item.minRange;
            statusCode = 14;
            frozen = false;
            actuatorSpinner.setSelection(index, false);
            updateValueDisplay(false);
            // Without flag 0x20, or with too wide a range, only - and + buttons are shown
            plusMinusMode = (item.flags & 0x20) == 0
                    || (int)(item.maxRange - item.minRange) > 8;
            refreshButtons();
        }
        if (eventListener != null) {
            eventListener.onValueChanged(selectedIndex);
        }
    }

    /**
     * Sets the activated field, because the click and spinner handlers ignore input while it is
     * false. Activating calls onBarShown (unless silent) before restoring pendingIndex, so the
     * listener hears that the bar is shown before it gets the index. Deactivating clears the
     * selection but keeps pendingIndex. Visibility is changed last.
     */
    public final void setBarActivated(boolean value, boolean silent) {
        activated = value;
        int visibility = GONE;
        if (activated) {
            visibility = VISIBLE;
            if (!silent && eventListener != null) {
                eventListener.onBarShown();
            }
            setActuatorIndex(pendingIndex);
        } else {
            setActuatorIndex(-1);
        }
        setVisibility(visibility);
    }

    @Override
    public final void onClick(View view) {
        if (!activated || selectedIndex == -1) {
            return;
        }
        ParameterFormatter item = actuatorItems[selectedIndex];
        if (plusMinusMode) {
            // A change is the item's step times the button's stepAmount when multiplication is
            // enabled, then clamped. Example: step 0.5, stepAmount 4 gives ±2, and 9 + 2 with max
            // 10 gives 10.
            double step = item.step;
            double minValue = item.minRange;
            double maxValue = item.maxRange;
            double multiplier = 1;
            if (stepMultiplication) {
                if (view == buttons[0]) {
                    multiplier = buttons[0].stepAmount;
                } else if (view == buttons[1]) {
                    multiplier = buttons[1].stepAmount;
                }
            }
            if (view == buttons[0]) {
                currentValue -= step * multiplier;
            } else if (view == buttons[1]) {
                currentValue += step * multiplier;
            }
            if (currentValue > maxValue) {
                currentValue = maxValue;
            } else if (currentValue < minValue) {
                currentValue = minValue;
            }
        } else {
            // In list mode the value is the whole number stored as the tag by refreshButtons.
            currentValue = ((Integer)view.getTag()).intValue();
        }
        // frozen stays true until the next setActuatorIndex. It lets updateValueDisplay skip the
        // "?" case for items without the flag.
        frozen = true;
        updateValueDisplay(true);
        if (eventListener != null) {
            eventListener.onValueChanged(currentValue);
        }
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Spinner changes made while the bar is inactive do not change the selection.
        if (activated) {
            setActuatorIndex(position);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
        if (activated) {
            setActuatorIndex(-1);
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);
        int maxWidth = widthSpecSize - getPaddingLeft() - getPaddingRight();
        int maxHeight = heightSpecSize - getPaddingTop() - getPaddingBottom();

        // First pass: each child is measured AT_MOST the inner size to find its natural size.
        actuatorSpinner.measure(View.MeasureSpec.makeMeasureSpec(maxWidth,
                View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(maxHeight,
                        View.MeasureSpec.AT_MOST));

        valueDisplay.measure(View.MeasureSpec.makeMeasureSpec(maxWidth,
                View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(maxHeight,
                        View.MeasureSpec.AT_MOST));

        int spinnerMinWidth = actuatorSpinner.getMeasuredWidth();
        int spinnerMinHeight = actuatorSpinner.getMeasuredHeight();

        int valueDisplayMinWidth = valueDisplay.getMeasuredWidth();
        int valueDisplayMinHeight = valueDisplay.getMeasuredHeight();

        int buttonMaxWidth = 0;
        int buttonMaxHeight = 0;
        int visibleButtonCount = 0;
        // The widest button counts every button, including GONE ones. The tallest height and the
        // visible count include only visible buttons.
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
            buttonMaxWidth = Math.max(buttonMaxWidth, buttons[i].getMeasuredWidth());
            if (buttons[i].getVisibility() != GONE) {
                buttonMaxHeight = Math.max(buttonMaxHeight, buttons[i].getMeasuredHeight());
                ++visibleButtonCount;
            }
        }

        // The single-row estimate reserves room for all eight buttons at the widest width.
        // Example: spinner 150, value 80 and button 40 need 150 + 80 + 320 = 550 px. With an inner
        // width of 400 this is too wide, so the stacked layout is used.
        int measuredWidth = spinnerMinWidth + valueDisplayMinWidth;
        measuredWidth += buttonMaxWidth * buttons.length;

        int actuatorWidth;
        int actuatorHeight;
        int valueDisplayHeight;
        int buttonsWidth;
        int measuredHeight;
        int paddingH = getPaddingTop() + getPaddingBottom();
        if (measuredWidth > maxWidth) {
            // Too narrow for one row: spinner on top, value and buttons below it
            stackedHeight = Math.max(valueDisplayMinHeight, buttonMaxHeight);
            valueDisplayHeight = stackedHeight;
            actuatorHeight = spinnerMinHeight;
            measuredHeight = spinnerMinHeight + stackedHeight + paddingH;
            actuatorWidth = maxWidth;
            // Continuing the example: the spinner gets all 400 px, and the buttons share 400 - 80
            // = 320 px. With two visible buttons each gets 160 px, subject to the 200dp cap.
            buttonsWidth = maxWidth - valueDisplayMinWidth;
        } else {
            int h = Math.max(Math.max(spinnerMinHeight, valueDisplayMinHeight), buttonMaxHeight);
            measuredHeight = h + paddingH;
            valueDisplayHeight = actuatorHeight = h;
            // stackedHeight is 0 in row mode. onLayout reads this field to choose where the value
            // and buttons go.
            stackedHeight = 0;
            actuatorWidth = spinnerMinWidth;
            buttonsWidth = maxWidth - actuatorWidth - valueDisplayMinWidth;
        }

        // The max with 1 prevents a division by zero when no button is visible, for example when
        // nothing is selected.
        buttonsWidth /= Math.max(visibleButtonCount, 1);
        buttonsWidth = Math.min(buttonsWidth, UiUtils.dipToPx(getContext(), 200));
        // Second pass: every child is measured EXACTLY, and every button gets the value display's
        // height so they line up. GONE buttons are measured too.
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].measure(
                    View.MeasureSpec.makeMeasureSpec(buttonsWidth,
                            View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(valueDisplayHeight,
                            View.MeasureSpec.EXACTLY));
        }
        valueDisplay.measure(
                View.MeasureSpec.makeMeasureSpec(valueDisplayMinWidth,
                        View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(valueDisplayHeight,
                        View.MeasureSpec.EXACTLY));
        actuatorSpinner.measure(
                View.MeasureSpec.makeMeasureSpec(actuatorWidth,
                        View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(actuatorHeight,
                        View.MeasureSpec.EXACTLY));

        // The view always takes the full width from its spec. Only the height depends on the mode:
        // one or two rows plus the vertical padding.
        setMeasuredDimension(widthSpecSize, measuredHeight);
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        int actuatorWidth;
        int actuatorHeight;
        int actuatorLeft = getPaddingLeft();
        int actuatorTop = getPaddingTop();
        actuatorWidth = actuatorSpinner.getMeasuredWidth();
        actuatorHeight = actuatorSpinner.getMeasuredHeight();
        actuatorSpinner.layout(
                actuatorLeft,
                actuatorTop,
                actuatorLeft + actuatorWidth,
                actuatorTop + actuatorHeight);

        int valueLeft;
        int valueTop;
        // In stacked mode the value moves to the left padding, just below the spinner. In row mode
        // it sits directly to the right of the spinner.
        if (stackedHeight != 0) {
            valueLeft = getPaddingLeft();
            valueTop = actuatorTop + actuatorHeight;
        } else {
            valueLeft = actuatorLeft + actuatorWidth;
            valueTop = actuatorTop;
        }
        int valueWidth = valueDisplay.getMeasuredWidth();
        int valueHeight = valueDisplay.getMeasuredHeight();
        valueDisplay.layout(
                valueLeft,
                valueTop,
                valueLeft + valueWidth,
                valueTop + valueHeight);

        int prevRight = valueLeft + valueWidth;
        int buttonWidth;
        int buttonHeight;
        // Buttons are placed one after another from the value's right edge. GONE buttons also
        // advance prevRight, but visible buttons always start at index 0 and run without gaps,
        // because refreshButtons fills them from 0 upward. So hidden buttons only come after
        // visible ones.
        for (int i = 0; i < buttons.length; i++) {
            buttonWidth = buttons[i].getMeasuredWidth();
            buttonHeight = buttons[i].getMeasuredHeight();
            buttons[i].layout(
                    prevRight,
                    valueTop,
                    prevRight + buttonWidth,
                    valueTop + buttonHeight);
            prevRight += buttonWidth;
        }
    }

    public final void setValueTextSizePx(int value) {
        valueDisplay.setTextSizePx(value);
    }

    /**
     * Updates the spinner's current item view if it exists yet (getChildAt returns null before the
     * spinner has children). It stores the size for views that getView inflates later and applies
     * it to all eight buttons.
     */
    public final void setButtonsTextSizePx(float value) {
        TextView textView = (TextView)actuatorSpinner.getChildAt(0);
        if (textView != null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, value);
        }
        buttonsTextSize = value;
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonsTextSize);
        }
    }

    public final void setEnablePlusMinusButtonsStepMutiplication(boolean value) {
        stepMultiplication = value;
    }

    /**
     * -1 means no selection. The value is used as an index into actuatorItems whenever it is not
     * -1.
     */
    int selectedIndex = -1;
    boolean activated;
    boolean frozen;
    double currentValue;
    int statusCode;
    /**
     * The index to restore when the bar is activated. It is set by each real selection and reset
     * only by setActuatorItems.
     */
    private int pendingIndex = -1;
    private boolean plusMinusMode;
    private boolean stepMultiplication = false;
    private float buttonsTextSize;
    private ControlListener eventListener;
    private ValueView valueDisplay;
    Spinner actuatorSpinner;
    ParameterFormatter[] actuatorItems;
    private RepeatButton[] buttons;
    /**
     * Written by onMeasure and read by onLayout. Zero means the single-row layout.
     */
    private int stackedHeight;
}
