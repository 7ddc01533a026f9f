/*
 * On cancel of the choice dialog, detaches the adapter from its dialog controller and passes
 * result 3 with no data to the callback; with a null callback it does nothing.
 */
package app.ui;

import android.content.DialogInterface;

final class CancelListener3 implements DialogInterface.OnCancelListener {

    private final ChoiceCallback listener;
    private final DialogFactory2.ChoiceAdapter adapter;

    CancelListener3(ChoiceCallback listener, DialogFactory2.ChoiceAdapter adapter) {
        this.listener = listener;
        this.adapter = adapter;
    }

    public final void onCancel(DialogInterface dialog) {
        if (listener != null) {
            this.adapter.dialogController = null;
            listener.onResult(3, null);
        }
    }
}
