/*
 * Builds a cancelable single-choice dialog and keeps its title, checked row and OK button in step
 * with a ChoiceAdapter. createSingleChoiceDialog wires the cancel, button and item listeners, then
 * links a ChoiceDialogController to the adapter. updateDialogState later reads that same adapter
 * back from the dialog's list view. The class also carries a picture with a region and bounds, set
 * through its constructors.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Picture;
import android.graphics.RectF;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.melnovo.R;

public final class DialogFactory2 {

    public interface ChoiceResultCallback {
        void onResult(int result, AdapterSettings resultHolder);
    }

    public interface ItemSelectedListener {
        void onItemSelected(int index);
    }

    public static abstract class ChoiceAdapter extends BaseAdapter {

        ChoiceDialogController dialogController;
        /**
         * -1 means no row is selected; updateDialogState disables the OK button while it stays -1.
         */
        int selectedIndex = -1;

        public abstract boolean hasSelection();

        public abstract boolean isMultiple();

        public abstract void onSelectionChanged();
    }

    public RectF bounds = null;

    private PictureCache controller = null;

    public Picture picture;
    private RectF region;

    DialogFactory2() {
    }


    public DialogFactory2(Picture picture, RectF region) {
        this.picture = picture;
        this.region = region;
    }

    public static AlertDialog createSingleChoiceDialog(Activity activity, ChoiceAdapter adapter, ChoiceCallback listener) {
        DialogInterface.OnCancelListener cancelListener = new CancelListener3(listener, adapter);
        DialogInterface.OnClickListener clickListener = new DialogButtonListener(listener, adapter);
        DialogInterface.OnClickListener itemClickListener = new ChoiceClickListener();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Passing -1 to setSingleChoiceItems leaves no row checked when the dialog first opens.
        // The positive and negative buttons share one listener, which tells them apart by the
        // button id.
        builder.setTitle(R.string.caption_select_multiple_file)

            .setSingleChoiceItems(adapter, -1,
                itemClickListener)

            .setCancelable(true)

            .setOnCancelListener(cancelListener)
            .setPositiveButton(R.string.button_ok, clickListener)
            .setNegativeButton(R.string.button_cancel, clickListener);

        AlertDialog alertDialog = builder.create();

        // The adapter holds the controller until CancelListener3 clears it on cancel.
        ChoiceDialogController controller = new ChoiceDialogController(alertDialog, listener, adapter);
        adapter.dialogController = controller;

        return alertDialog;
    }

    public static void updateDialogState(AlertDialog alertDialog) {
        Button button = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
        // Call this only after the dialog has been shown, because AlertDialog has no buttons until
        // then. The cast holds only for adapters passed to createSingleChoiceDialog.
        ChoiceAdapter adapter = (ChoiceAdapter)alertDialog.getListView().getAdapter();

        int titleResourceId =
            adapter.isMultiple() ? R.string.caption_select_multiple_file
            : R.string.caption_select_single_file;

        alertDialog.setTitle(titleResourceId);

        alertDialog.getListView().setItemChecked(adapter.selectedIndex, true);

        // For example, selectedIndex 2 enables OK, while -1 disables it.
        boolean selected = adapter.selectedIndex != -1;

        button.setEnabled(selected);
    }
}
