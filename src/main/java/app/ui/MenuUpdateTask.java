/*
 * Installs a new MenuItemSelectListener bound to this task on the menu activity, then pushes
 * menus: first the application's current menu item when it is nonzero, then the menu pointer given
 * at construction.
 */
package app.ui;

import com.melnovo.MenuActivity;
import com.melnovo.MelnovoApplication;

public final class MenuUpdateTask implements Runnable {

    final MelnovoApplication app;
    private final long menuPointer;

    public MenuUpdateTask(MelnovoApplication application, long menuPointer) {
        app = application;
        this.menuPointer = menuPointer;
    }

    @Override // java.lang.Runnable
    public void run() {
        MenuActivity menuActivity = (MenuActivity) MelnovoApplication.getExecActivity(app);
        menuActivity.itemClickListener = new MenuItemSelectListener(this);
        if(MelnovoApplication.getCurrentMenuItem(app) != 0) {
            menuActivity.pushMenu(MelnovoApplication.getCurrentMenuItem(app));
        }
        menuActivity.pushMenu(this.menuPointer);
    }
}
