/*
 * Swallows the first press of the search key in a dialog; repeats and every other key pass through
 * unhandled.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class SearchKeyFilter implements DialogInterface.OnKeyListener
{
    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0))
            return true;
        return false;
    }
}
