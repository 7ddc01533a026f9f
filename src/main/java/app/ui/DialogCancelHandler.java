package app.ui;

import android.content.DialogInterface;

import com.melnovo.NameValueBox;

/**
 * Reports a cancelled dialog to the host as event 10 with the bound field's result holder. The
 * last argument is always 0.
 */
public final class DialogCancelHandler implements DialogInterface.OnCancelListener {
    private final BaseActivity host;
    private final NameValueBox.FieldSpec data;

    public DialogCancelHandler(BaseActivity host, NameValueBox.FieldSpec data) {
        this.host = host;
        this.data = data;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.host.onButtonClick(dialog, this.data.resultHolder, 10, 0);
    }
}
