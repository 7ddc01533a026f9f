package app.ui;

import com.melnovo.MenuActivity;
import com.melnovo.MelnovoApplication;

/**
 * Moves the menu forward after a pending result, or resets it if that result was cancelled.
 */
public final class MenuStateUpdater implements Runnable {
    private MelnovoApplication app;

    public MenuStateUpdater(MelnovoApplication application) {
        app = application;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MenuActivity menuActivity = (MenuActivity) MelnovoApplication.getExecActivity(app);
        // If not cancelled, the current item advances once, and a second time when the current
        // menu item is non-zero.
        if(!MelnovoApplication.getPendingResult(app).cancelled) {
            if (menuActivity.currentItem != null) {
                menuActivity.currentItem = menuActivity.currentItem.next;
                menuActivity.refreshItems();
            }
            if (MelnovoApplication.getCurrentMenuItem(app) != 0) {
                if (menuActivity.currentItem != null) {
                    menuActivity.currentItem = menuActivity.currentItem.next;
                    menuActivity.refreshItems();
                }
                return;
            }
            return;
        }
        // On cancel the current item is cleared, menuRunnable is reposted after 300 ms, and the
        // menu is marked ready.
        if(menuActivity.currentItem != null) {
            menuActivity.currentItem = null;
            menuActivity.refreshItems();
        }
        menuActivity.handler.postDelayed(menuActivity.menuRunnable, 300);
        MelnovoApplication.markMenuReady(app);
    }
}
