package app.ui;

import com.melnovo.MenuActivity;
import com.melnovo.MelnovoApplication;

final class MenuItemSelectListener implements MenuActivity.MenuItemSelectedListener {
    MenuItemSelectListener(MenuUpdateTask task) {
        this.task = task;
    }

    @Override
    public final void onMenuItemSelected(MenuActivity activity, long id, int statusCode) {
        // Disables the menu button and clears actionState.ready before the selection is forwarded
        // with its id and status code.
        activity.menuButton.setEnabled(false);
        if (activity.actionState != null) {
            activity.actionState.ready = false;
        }
        MelnovoApplication.postMenuItemSelected(task.app, id, statusCode);
    }

    private MenuUpdateTask task;
}
