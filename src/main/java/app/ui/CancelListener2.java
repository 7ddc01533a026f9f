package app.ui;

import android.content.DialogInterface;

/* Responds on cancel as "reject" */
final class CancelListener2 implements DialogInterface.OnCancelListener {
    private final ChoiceCallback owner;
    private final int id;

    CancelListener2(ChoiceCallback owner, int id) {
        this.owner = owner;
        this.id = id;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        ChoiceCallback.Selection selection = new ChoiceCallback.Selection();
        selection.valid = false;
        owner.onStepComplete(id, selection);
    }
}
