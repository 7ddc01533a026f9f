/*
 * Consumes a dialog's first search-key event per press; repeats and other keys return false, left
 * unconsumed.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BlockSearchKeyListener implements DialogInterface.OnKeyListener {
    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
    }
}
