/*
 * Handles a tap on a single-choice dialog row. It copies the list's checked position into the
 * adapter's selectedIndex and enables the positive button only while a row is checked, since -1
 * means no row is checked.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class ChoiceClickListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final AlertDialog ad = (AlertDialog)dialog;
        final DialogFactory2.ChoiceAdapter adapter = (DialogFactory2.ChoiceAdapter)ad.getListView().getAdapter();
        adapter.selectedIndex = ad.getListView().getCheckedItemPosition();
        ad.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(adapter.selectedIndex != -1);
    }
}
