/*
 * Turns a dialog cancel into a rejected step: the owner's onStepComplete gets the stored position
 * and a fresh Selection whose valid flag is false and whose other fields are left at their
 * defaults.
 */
package app.ui;

import android.content.DialogInterface;

/* Responds on cancel as "reject" */
final class CancelRejectListener
        implements DialogInterface.OnCancelListener
{
    private ChoiceCallback owner;
    private final int position;

    CancelRejectListener( ChoiceCallback owner, int position )
    {
        this.owner = owner;
        this.position = position;
    }

    public final void onCancel( DialogInterface dialog )
    {
        ChoiceCallback.Selection selection = new ChoiceCallback.Selection();
        selection.valid = false;
        this.owner.onStepComplete( this.position, selection );
    }
}
