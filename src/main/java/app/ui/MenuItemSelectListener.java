package app.ui;

import com.melnovo.MenuActivity;
import com.melnovo.MelnovoApplication;

final class MenuItemSelectListener implements MenuActivity.MenuItemClickListener {
    MenuItemSelectListener(MenuUpdateTask task) {
        this.task = task;
    }

    @Override
    public final void onMenuItemClick(MenuActivity activity, long menuPointer, int itemIndex) {
        // Disables the menu button and clears menuState.enabled before the selection is forwarded
        // with its menu pointer and item index.
        activity.menuView.setEnabled(false);
        if (activity.menuState != null) {
            activity.menuState.enabled = false;
        }
        MelnovoApplication.postMenuItemSelected(task.app, menuPointer, itemIndex);
    }

    private MenuUpdateTask task;
}
