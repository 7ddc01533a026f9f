/*
 * Responds to LiveDataGridView events for a LiveDataActivity. A reset toggles the toolbar: it
 * calls show() when the container is GONE, and otherwise clears the animation and hides the
 * container at once. Mode and ms-per-division changes refresh the activity's button states.
 */
package app.ui;

import android.view.View;

final class HideAnimationListener extends LiveDataGridView.ChangeListener {
    HideAnimationListener(LiveDataActivity activity) {
        owner = activity;
    }

    @Override
    public final void onReset() {
        if (owner.toolbar.container.getVisibility() == View.GONE) {
            owner.toolbar.show();
        } else {
            owner.toolbar.container.clearAnimation();
            owner.toolbar.container.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onModeChanged() {
        owner.updateButtonStates();
    }

    @Override
    public final void onMsPerDivChanged() {
        owner.updateButtonStates();
    }

    private LiveDataActivity owner;
}
