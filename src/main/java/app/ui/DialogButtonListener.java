/*
 * Handles button clicks on a single-choice AlertDialog. For the positive button it reads the
 * checked list row and casts it to AdapterSettings, then clears the adapter's dialog controller
 * and reports to the callback. Code 0 comes with a chosen item. Code 3 comes with null, which
 * covers any other button, no checked row, or a position outside the list.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.AdapterView;
import android.widget.ListView;

final class DialogButtonListener implements DialogInterface.OnClickListener {
    private final ChoiceCallback callback;
    private final DialogFactory2.ChoiceAdapter adapter;

    DialogButtonListener(ChoiceCallback callback,
                         DialogFactory2.ChoiceAdapter adapter) {
        this.callback = callback;
        this.adapter  = adapter;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AlertDialog alertDialog;
        AdapterSettings value;
        ListView listView;
        int position, size;

        // Without a callback the click does nothing, and the adapter's controller is left set.
        if (callback != null) {
            alertDialog = (AlertDialog) dialog;
            value = null;

            if (which == DialogInterface.BUTTON_POSITIVE) {
                try {
                    listView = alertDialog.getListView();
                    position = listView.getCheckedItemPosition();
                    size = listView.getCount();

                    // INVALID_POSITION means no row is checked; with 5 rows, a position of 5 or
                    // more is also treated as no choice.
                    if (position == AdapterView.INVALID_POSITION
                        || size <= 0
                        || position >= size)
                        value = null;
                    else
                        value = (AdapterSettings) alertDialog
                            .getListView()
                            .getItemAtPosition(position);
                } catch (IndexOutOfBoundsException exception) {
                    value = null;
                }
            }

            /* Clear the adapter's dialog controller. */
            adapter.dialogController = null;

            // The controller is cleared before the callback runs, so the callback sees the adapter
            // with no dialog attached.
            callback.onResult(value != null ? 0 : 3,
                              value);
        }
    }
}
