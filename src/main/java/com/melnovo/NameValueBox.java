/*
 * Builds a one-field input dialog whose editor is chosen by FieldSpec.type, then reads the edited
 * value back into the same FieldSpec. createDialog makes the editor, tags it with a fixed view id,
 * builds a title that adds range and unit for numeric types, and attaches buttons and listeners.
 * bindOkButton replaces the positive button's handling once the dialog's buttons exist.
 * readValueFromView finds the editor by the same id and fills the output fields. List labels and
 * picker changes reach native code through the handles stored in the spec.
 */
package com.melnovo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import app.ui.ApplyClickListener;
import app.ui.BaseActivity;
import app.ui.ConfirmValueClickListener;
import app.ui.DialogCancelHandler;
import app.ui.NoOpClickListener2;
import app.ui.ResultHolder;
import app.ui.HexEditText;
import app.ui.NumberPicker;
import app.ui.NumberPickerBinding;

public class NameValueBox {

   /**
    * Input and output for one dialog: type 0 and 4 are numbers, 1 and 7 single-line text, 3
    * multiline text, 5 and 6 hex, 2 and 8 lists; a handle of zero means it is not supplied, and
    * numberValue or text receive the result.
    */
   public static final class FieldSpec {
      public int type;
      public long  titleRef;
      public String  title;
      public int   maxLength;
      public double rangeMin, rangeMax;
      public double value;
      public double numberValue; // out
      public String text; // out
      public String defaultText; // in
      public String unitText; // in
      public int itemCount;
      public int decimals;
      public double stepSize;
      public long   lookupHandle;
      public long callbackHandle;
      public long unitRef;
      public long okRef;
      public ResultHolder resultHolder;
   }

   private static Typeface boldTypeface = Typeface.DEFAULT_BOLD;


   public static AlertDialog createDialog(BaseActivity context, FieldSpec fieldSpec, BaseActivity handler) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      AlertDialog dialog = builder.create();
      dialog.setCanceledOnTouchOutside(false);
      View view;
      Context ctx = dialog.getContext();
      switch (fieldSpec.type) {
         // Type 6 edits a hex string of up to maxLength characters; readValueFromView accepts it
         // only when it is exactly that long.
         case 6: { // hex
            HexEditText hexEditText = new HexEditText(ctx);
            hexEditText.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
            hexEditText.setTypeface(boldTypeface);
            hexEditText.setMaxChars(fieldSpec.maxLength);
            hexEditText.setHexString(fieldSpec.defaultText);
            view = hexEditText;
         }
         break;
         case 5: {// long
            HexEditText hexEditText = new HexEditText(ctx);
            hexEditText.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
            hexEditText.setTypeface(boldTypeface);
            hexEditText.setMaxChars(6);
            // The double value is cast to long, so a value of 12.7 shows as 12.
            hexEditText.setLong((long)fieldSpec.value);
            view = hexEditText;
         }
         break;
         case  4: // number w decimals
         case 0: { // number
            NumberPicker numberPicker = new NumberPicker(ctx);
            numberPicker.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
            numberPicker.setTypeface(boldTypeface);
            // Type 4 uses the spec's decimals and step; type 0 forces whole numbers with step 1.
            if (fieldSpec.type == 4) {
               numberPicker.setNumDecimalPlaces(fieldSpec.decimals, fieldSpec.stepSize, true);
            }
            else {
               numberPicker.setNumDecimalPlaces(0, 1.0, true);
            }
            numberPicker.setRange(fieldSpec.rangeMin, fieldSpec.rangeMax);
            numberPicker.setValue(fieldSpec.value);
            // A nonzero callback handle makes every picker change go to native code through
            // NumberPickerBinding.
            if (fieldSpec.callbackHandle != 0) {
               numberPicker.setOnValueChangeListener(new NumberPickerBinding(fieldSpec));
            }
            view = numberPicker;
         }
         break;
         case 1: // simple string
         case 7: {
            EditText edit = new EditText(ctx);
            edit.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
            edit.setTypeface(boldTypeface);
            // Type 7 differs from type 1 only by TYPE_TEXT_FLAG_CAP_CHARACTERS.
            int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
            if (fieldSpec.type == 7) { // capital letters
               inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
            }
            edit.setInputType(inputType);
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(fieldSpec.maxLength)});
            if (fieldSpec.defaultText != null) {
               edit.append(fieldSpec.defaultText);
            }
            // With the whole default text selected, the first keystroke replaces it.
            edit.selectAll();
            view = edit;
         }
         break;
         case 3: { // multiline
            EditText edit = new EditText(ctx);
            edit.setLines(3);
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            edit.setGravity(Gravity.TOP);
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(fieldSpec.maxLength)});
            if (fieldSpec.defaultText != null) {
               edit.append(fieldSpec.defaultText);
            }
            edit.selectAll();
            view = edit;
         }
         break;
         case 2: // spinner
         case 8: {
            Spinner spinner = new Spinner(ctx);
            spinner.setAdapter(new StringLookupAdapter(ctx, fieldSpec));
            // The value is truncated to an index among the itemCount entries that the adapter
            // reports.
            spinner.setSelection((int) fieldSpec.value);
            view = spinner;
         }
         break;
         default:
            view = null;
      }

      view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      // readValueFromView looks the editor up by this same id, so the two must match.
      view.setId(0x12d687);
      dialog.setView(view);
      dialog.getContext();
      String title;
      // Title precedence: the localized text handle first, then the plain title, then the app
      // name.
      if (fieldSpec.titleRef != 0) {
         title = LcString.getLocalized(fieldSpec.titleRef);
      }
      else if (fieldSpec.title != null) {
         title = fieldSpec.title;
      }
      else {
         title = ctx.getResources().getString(R.string.app_name);
      }

      // Numeric types append the range, e.g. type 4 with decimals 2, range 0 to 5 and unit text
      // "V" gives "Title (0.00 ... 5.00 V)"; type 0 always shows whole numbers.
      if (fieldSpec.type == 0 || fieldSpec.type == 4) {
         int numDecimals = fieldSpec.type == 4 ? fieldSpec.decimals : 0;
         // The format pattern is built at run time, e.g. numDecimals 1 yields " (%.1f ... %.1f".
         String numberDetails = String.format(" (%." + numDecimals + "f ... %." + numDecimals + "f", fieldSpec.rangeMin, fieldSpec.rangeMax);
         // A localized unit handle takes precedence over unitText; with neither, only the range
         // appears before the closing parenthesis.
         if (fieldSpec.unitRef != 0) {
            numberDetails = numberDetails + " " + LcString.getLocalized(fieldSpec.unitRef);
         }
         else if (fieldSpec.unitText != null) {
            numberDetails = numberDetails + " " + fieldSpec.unitText;
         }
         title = title + numberDetails + ")";
      }
      dialog.setTitle(title);
      dialog.getContext();
      String okText;
      // A nonzero okRef supplies a localized label; otherwise the button reads "OK".
      if (fieldSpec.okRef != 0) {
         okText = LcString.getLocalized(fieldSpec.okRef);
      }
      else {
         okText = "OK";
      }

      // This listener does nothing; bindOkButton later puts a ConfirmValueClickListener directly
      // on the button's view.
      dialog.setButton(okText, new NoOpClickListener2());
      dialog.setButton2(dialog.getContext().getResources().getString(R.string.ud__cancel), new ApplyClickListener(handler, fieldSpec));
      dialog.setOnCancelListener(new DialogCancelHandler(handler, fieldSpec));
      return dialog;
   }

   /**
    * Returns false only for a type 6 hex string whose length differs from maxLength; other handled
    * types return true, and an unhandled type leaves the spec unchanged and also returns true.
    */
   public static boolean readValueFromView(AlertDialog dialog, FieldSpec fieldSpec) {
      boolean success = true;
      View view = dialog.findViewById(0x12D687);
      switch (fieldSpec.type) {
         case 1: 
         case 3:
         case 7: {
            EditText edit = (EditText)view;
            fieldSpec.text = String.valueOf(edit.getText());
            success = true;
            break;
         }
         case 4:
         case 0: { // number
            NumberPicker numberPicker = (NumberPicker)view;
            fieldSpec.numberValue = numberPicker.getValue();
            success = true;
            break;
         }
         case 5: {
            HexEditText hexEditText = (HexEditText)view;
            fieldSpec.numberValue = hexEditText.getLong();
            success = true;
            break;
         }
         case 6: {
            HexEditText hexEditText = (HexEditText)view;
            fieldSpec.text = String.valueOf(hexEditText.getHexString());
            success = fieldSpec.text.length() == fieldSpec.maxLength;
            break;
         }
         case 2: 
         case 8: {
            Spinner spinner = (Spinner) view;
            // The position is stored as a double in numberValue, just as value selected it when
            // the dialog was built.
            fieldSpec.numberValue = spinner.getSelectedItemPosition();
            success = true;
            break;
         }
      }
      return success;
   }

   private static native int jniOnValueChanged(long callbackHandle, long lookupHandle, double newValue, String text);

   /**
    * Passes the call to native code and returns its result unchanged.
    */
   public static int onValueChanged(long callbackHandle, long lookupHandle, double newValue, String text) {
      return jniOnValueChanged( callbackHandle, lookupHandle, newValue, text);
   }

   /**
    * AlertDialog.getButton returns the button only after the dialog has been created, so call this
    * once the dialog is shown.
    */
   public static void bindOkButton(Dialog dialog, FieldSpec fieldSpec, BaseActivity handler) {
      AlertDialog ad = (AlertDialog)dialog;
      Button button = ad.getButton(AlertDialog.BUTTON_POSITIVE);
      ConfirmValueClickListener clickListener = new ConfirmValueClickListener(ad, fieldSpec, handler, dialog);
      button.setOnClickListener(clickListener);
   }

   /**
    * Each bind fetches the label for a position from native code through the spec's handles;
    * getItem returns null, so callers work with positions.
    */
   private static class StringLookupAdapter extends BaseAdapter implements SpinnerAdapter {

      private FieldSpec spec;
      private LayoutInflater inflater;

      public StringLookupAdapter(Context ctx, FieldSpec fieldSpec) {
         spec = fieldSpec;
         inflater = LayoutInflater.from(ctx);
      }

      @Override
      public int getCount() {
         return spec.itemCount;
      }

      @Override
      public Object getItem(int i) {
         return null;
      }

      @Override
      public long getItemId(int i) {
         return i;
      }

      @Override
      public View getView(int i, View view, ViewGroup viewGroup) {
         // A recycled view is reused and only its text is replaced.
         if (view == null) {
            view = inflater.inflate(android.R.layout.simple_spinner_item, viewGroup, false);
         }
         TextView textView = (TextView)view;
         textView.setText(jniLookupStringLocalized(spec.callbackHandle, spec.lookupHandle, i));
         return view;
      }

      @Override
      public View getDropDownView(int i, View view, ViewGroup viewGroup) {
         if (view == null) {
            view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, viewGroup, false);
         }
         TextView textView = (TextView)view;
         textView.setText(jniLookupStringLocalized(spec.callbackHandle, spec.lookupHandle, i));
         return view;
      }

      native String jniLookupStringLocalized(long callbackHandle, long lookupHandle, int index);
   }
}
