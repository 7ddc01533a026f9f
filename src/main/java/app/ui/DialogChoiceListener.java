/*
 * Dialog button listener that stores the clicked button index in a shared ResultHolder, sets ready
 * and wakes one thread waiting on that holder.
 */
package app.ui;

import android.content.DialogInterface;

final class DialogChoiceListener implements AbstractDialogHost.ButtonClickListener {
    DialogChoiceListener(NameValueBoxTask owner, ResultHolder result) {
        super();
        this.result = result;
        this.owner = owner;
    }

    @Override
    public final void onButtonClick(DialogInterface dialog, Object tag, int which, int flags) {
        synchronized (result) {
            result.ready = true;
            result.choice = which;
            // The notify happens under the holder's lock, after ready is set.
            result.notify();
        }
    }

    private NameValueBoxTask owner;
    private final ResultHolder result;
}
