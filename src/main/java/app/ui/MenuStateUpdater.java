/*
 * Moves the menu activity back through its menu states once a pending result arrives. When the
 * result wasn't cancelled, it steps to the parent state. It steps once more if the application
 * still reports a nonzero current menu item, and it refreshes the menu after each step.
 */
package app.ui;

import com.melnovo.MenuActivity;
import com.melnovo.MelnovoApplication;

public final class MenuStateUpdater implements Runnable {
    private MelnovoApplication app;

    public MenuStateUpdater(MelnovoApplication application) {
        app = application;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MenuActivity menuActivity = (MenuActivity) MelnovoApplication.getExecActivity(app);
        if(!MelnovoApplication.getPendingResult(app).cancelled) {
            if (menuActivity.menuState != null) {
                menuActivity.menuState = menuActivity.menuState.parent;
                menuActivity.refreshMenu();
            }
            // The second step checks menuState again because the first step may have reached a
            // null parent.
            if (MelnovoApplication.getCurrentMenuItem(app) != 0) {
                if (menuActivity.menuState != null) {
                    menuActivity.menuState = menuActivity.menuState.parent;
                    menuActivity.refreshMenu();
                }
                return;
            }
            return;
        }
        // On cancel the current item is cleared, titleSetup is reposted after 300 ms, and the
        // menu is marked ready.
        if(menuActivity.menuState != null) {
            menuActivity.menuState = null;
            menuActivity.refreshMenu();
        }
        menuActivity.handler.postDelayed(menuActivity.titleSetup, 300);
        MelnovoApplication.setMenuReady(app);
    }
}
