/*
 * Re-enables the menu view of the menu activity found through the select task's application, and
 * also marks the current menu state enabled when one exists.
 */
package app.ui;

import com.melnovo.MenuActivity;
import com.melnovo.MelnovoApplication;

final class ScreenEnableTask implements Runnable {

    private MenuItemSelectTask task;

    ScreenEnableTask(MenuItemSelectTask menuItemSelectTask) {
        task = menuItemSelectTask;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MenuActivity activity = (MenuActivity) MelnovoApplication.getExecActivity(task.application);
        activity.menuView.setEnabled(true);
        if (activity.menuState != null) {
            activity.menuState.enabled = true;
        }
    }
}
