/*
 * Runnable that prepares the menu activity's title bar. Before Lollipop it shows the indeterminate
 * progress indicator, otherwise it enables the action bar's custom view; then it sets the title.
 */
package app.ui;

import android.os.Build;

import com.melnovo.MenuActivity;
import com.melnovo.R;

public final class MenuTitleSetup implements Runnable {
    public MenuTitleSetup(MenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            activity.setProgressBarIndeterminateVisibility(true);
        } else {
            activity.getActionBar().setDisplayShowCustomEnabled(true);
        }
        activity.setTitle(R.string.menu_activity_caption);
    }

    private MenuActivity activity;
}
