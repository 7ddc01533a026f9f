package app.ui;

import android.content.DialogInterface;

final class CancelListener3 implements DialogInterface.OnCancelListener {

    private final ChoiceCallback listener;
    private final DialogFactory2.ChoiceAdapter callbackHolder;

    CancelListener3(ChoiceCallback listener, DialogFactory2.ChoiceAdapter callbackHolder) {
        this.listener = listener;
        this.callbackHolder = callbackHolder;
    }

    public final void onCancel(DialogInterface dialog) {
        final ChoiceCallback listener = this.listener;

        // Without a listener a cancel does nothing at all.
        if (listener != null) {
            // The adapter drops its controller before the result goes out, so it no longer points
            // at the cancelled dialog.
            this.callbackHolder.dialogController = null;
            listener.onResult(3, null);
        }
    }
}
