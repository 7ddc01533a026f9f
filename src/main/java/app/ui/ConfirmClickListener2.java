/*
 * Dialog button handler that calls PresetActivity.removeCurrentPreset for the stored activity on
 * every click, whichever button index arrives.
 */
package app.ui;

import android.content.DialogInterface;

final class ConfirmClickListener2
        implements DialogInterface.OnClickListener
{
    private PresetActivity owner;

    ConfirmClickListener2( PresetActivity owner )
    {
        this.owner = owner;
    }

    public final void onClick( DialogInterface dialog, int which )
    {
        PresetActivity.removeCurrentPreset( this.owner );
    }
}
