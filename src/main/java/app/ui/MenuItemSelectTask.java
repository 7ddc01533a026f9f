/*
 * Runnable that selects item itemIndex of the menu at menuPtr through MelnovoApplication and then
 * posts a ScreenEnableTask to the current activity's UI thread.
 */
package app.ui;

import com.melnovo.MelnovoApplication;

public final class MenuItemSelectTask implements Runnable {
    final MelnovoApplication application;
    private final long menuPtr;
    private final int itemIndex;
    private final boolean enabled = true;

    public MenuItemSelectTask(MelnovoApplication app, long menuPtr, int itemIndex) {
        this.application = app;
        this.menuPtr = menuPtr;
        this.itemIndex = itemIndex;
    }

    @Override
    public final void run() {
        MelnovoApplication.selectMenuItem(this.application, this.menuPtr, this.itemIndex);
        // This is posted only after selectMenuItem has returned.
        this.application.execOnCurrentActivityUIThread(new ScreenEnableTask(this));
    }
}
