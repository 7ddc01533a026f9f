package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnovo.R;

/**
 * A row made of a check box followed by a two-line label. The second line is drawn in a smaller size, and an optional
 * icon can be shown to the left of the label.
 */
public final class CheckableFileRow extends LinearLayout implements Checkable, CompoundButton.OnCheckedChangeListener {

  /**
   * Always the same two children, built once in the constructor: the check box first, then the
   * label.
   */
  private TextView label;
  private CheckBox checkBox;
  private boolean checkable;
  private RowCheckListener checkedListener;

  public CheckableFileRow(Context context) {
    this(context, null);
  }
  
  public CheckableFileRow(Context context, AttributeSet attrSet) {
    super(context, attrSet);
    label = new TextView(context);
    checkBox = new CheckBox(context);
    // The box takes no focus of its own, so focus stays with the row as a whole.
    checkBox.setFocusable(false);
    
    checkBox.setOnCheckedChangeListener(this);
    // Children are centred vertically rather than lined up on the label's first text baseline.
    setBaselineAligned(false);
    setGravity(Gravity.CENTER_VERTICAL);
    addView(checkBox, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    addView(label, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
  }

  /**
   * Register a callback to be invoked when the checked state of this row changes. 
   * @param listener {@link RowCheckListener} instance. 
   */
  public final void setOnCheckedChangeListener(RowCheckListener listener) {
    checkedListener = listener;
  }

  /**
   * Sets the data to display in this row.
   * @param c System context from which to load resources. 
   * @param pri
   *          Primary string as rendered in the larger font. 
   * @param sec
   *          Secondary string as rendered by the smaller font.
   * @param showIcon
   *          Denotes whether to show the folder icon.
   */
  public final void setFileInfo(Context c, String pri, String sec, boolean showIcon) {
    // Null parts become empty so the span offsets below stay within the text.
    if (pri == null) {
      pri = "";
    }
    if (sec == null) {
      sec = "";
    }
    // E.g. pri "Docs" and sec "3 files" give "Docs\n3 files"; the smaller span covers offsets 5 to
    // 12.
    SpannableString labelStr = new SpannableString(new StringBuilder(pri).append("\n").append(sec).toString());
    // An empty sec gives a zero-length span at the end of the text.
    labelStr.setSpan(new RelativeSizeSpan(0.7f), pri.length() + 1, pri.length() + 1 + sec.length(), 0);
    label.setText(labelStr);

    if (showIcon) {
      Drawable icon = c.getResources().getDrawable(R.drawable.file_type_folder);
      // setCompoundDrawables draws with the bounds already set on the drawable, so they must be
      // set before the call.
      icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
      label.setCompoundDrawables(icon, null, null, null);
    } else {
      // Clears any icon left from an earlier call with showIcon true.
      label.setCompoundDrawables(null, null, null, null);
    }
  }

  /**
   * Stores whether this row is checkable.
   * @param flag Indicates whether this row's checkbox can be checked. 
   */
  public final void setCheckable(boolean flag) {
    // Only stored here; no shown code in this class reads it.
    if ((flag != checkable)) {
      checkable = flag;
    }  
  }
  
  /**
   * Returns the current checked state of this row. 
   * @return True if row is currently checked.
   */
  @Override
  public final boolean isChecked() {
    return checkBox.isChecked();
  }

  /**
   * Changes the checked state of this row. The listener is only notified if fromUser is true.
   * @param fromUser indicate whether to broadcast the change to the listeners. 
   */
  public final void setChecked(boolean flag, boolean fromUser) {
    // Detaching this row as the box's listener keeps the change from reaching checkedListener; it
    // is reattached right after.
    if (!fromUser) {
      checkBox.setOnCheckedChangeListener(null);
    }
    checkBox.setChecked(flag);
    if (!fromUser) {
      checkBox.setOnCheckedChangeListener(this);
    }
  }

  /**
   * Changes the checked state of this row and notifies the listener.
   */
  @Override
  public final void setChecked(boolean flag) {
    checkBox.setChecked(flag);
    checkBox.setOnCheckedChangeListener(this);
  }

  /**
   * Toggles the checked state of this row. 
   */
  @Override
  public final void toggle() {
    checkBox.toggle();
  }

  /**
   * Internal implementation of {@link android.widget.CompoundButton.OnCheckedChangeListener
   * OnCheckedChangeListener}. Triggers the callback method if there was a listener registered with this row. 
   */
  @Override
  public final void onCheckedChanged(CompoundButton chkBoxView, boolean isChecked) {
    if (checkedListener != null) {
      checkedListener.onItemCheckedChanged(this, isChecked);
    }
  }

  public final void setTextColors(ColorStateList colors) {
    label.setTextColor(colors);
  }

  public final void setTextSizePx(float size) {
    // Raw pixels, not scaled by screen density or the user's font scale.
    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
  }

  /**
   * Callbacks receive the row itself, not the inner check box.
   */
  public static interface RowCheckListener {

    public abstract void onItemCheckedChanged(CheckableFileRow r, boolean isChecked);
  }
}
