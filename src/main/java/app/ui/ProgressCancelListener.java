/*
 * On cancel, casts the dialog to MyProgressDialog and calls finish; any other dialog type throws
 * ClassCastException.
 */
package app.ui;

import android.content.DialogInterface;

import com.melnovo.MyProgressDialog;

public final class ProgressCancelListener
        implements DialogInterface.OnCancelListener
{
    public final void onCancel( DialogInterface dialog )
    {
        ((MyProgressDialog)dialog).finish();
    }
}
