/*
 * Turns a dialog cancel into an accepted step: the owner's onStepComplete gets the stored position
 * and a fresh Selection whose valid flag is true and whose other fields are left at their
 * defaults.
 */
package app.ui;

import android.content.DialogInterface;

/* Responds on cancel as "accept" */
final class CancelAcceptListener
        implements DialogInterface.OnCancelListener
{
    private ChoiceCallback owner;
    private final int position;

    CancelAcceptListener( ChoiceCallback owner, int position )
    {
        this.owner = owner;
        this.position = position;
    }

    public final void onCancel( DialogInterface dialog )
    {
        ChoiceCallback.Selection selection = new ChoiceCallback.Selection();
        selection.valid = true;
        this.owner.onStepComplete( this.position, selection );
    }
}
