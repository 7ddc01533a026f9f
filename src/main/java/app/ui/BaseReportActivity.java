/*
 * Keeps an activity's resources in step with the application's locale. On create, start and
 * resume, and through a locale listener it registers from onStart to onStop, it compares the
 * application's mLocale with the last one it applied. On a change it applies the new locale with
 * UiUtils.setLocale and flags the options menu for rebuilding. Except during onCreate, it also
 * runs the onLocaleApplied hook.
 */
package app.ui;

import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.Window;
import android.widget.ProgressBar;

import com.melnovo.MelnovoApplication;

import java.util.Locale;

public class BaseReportActivity extends ActivityBase
                                implements MelnovoApplication.LocaleListener {

    /**
     * Set when a new locale is applied and cleared by onCreateOptionsMenu; onPrepareOptionsMenu
     * reads it to refill the menu with the new locale's strings.
     */
    private boolean needsMenuRebuild;

	/**
	 * Null until the first applyLocale, so the first call always applies the locale.
	 */
	private Locale currentLocale = null;

	private void applyLocale(boolean createActivity) {
		
		Locale l = ((MelnovoApplication) getApplication()).mLocale;

		if (currentLocale == null || !currentLocale.equals(l)) {

		    new StringBuilder()
		        .append("LcActivity Locale has changed ")
		        .append(currentLocale)
		        .append(" -> ")
		        .append(l);
		    
            needsMenuRebuild = true;
            
			currentLocale = l;
			UiUtils.setLocale(this, l);

			// onCreate passes false, so the hook runs only on later changes, such as from onStart,
			// onResume or the listener.
			if (createActivity)
			    onLocaleApplied();
		}
	}

	@Override
	public final void onLocaleChanged() {
		this.applyLocale(true);
	}

	/**
	 * Hook for subclasses; runs after a new locale has been applied while the activity already
	 * exists.
	 */
	public void onLocaleApplied() {}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        needsMenuRebuild = false;
        return false;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (needsMenuRebuild) {
            
            menu.clear();
            onCreateOptionsMenu(menu);
        }
        
        // A menu that onCreateOptionsMenu made is shown.
        return true;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.applyLocale(false);

        try {

            // Before Lollipop the window's progress feature is requested; from Lollipop a progress
            // bar goes into the action bar's custom view, centred vertically and aligned right.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
            }
            else {

                getActionBar().setCustomView(
                            new ProgressBar(this),
                            new ActionBar.LayoutParams(
                                ActionBar.LayoutParams.WRAP_CONTENT,
                                ActionBar.LayoutParams.WRAP_CONTENT,
                                Gravity.CENTER_VERTICAL | Gravity.RIGHT));
            }
        }
        catch (Throwable e) {}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	protected void onStart() {

		super.onStart();

		// Paired with the removal in onStop, so locale callbacks arrive only while the activity is
		// started.
		this.applyLocale(true);
		((MelnovoApplication)this.getApplication()).localeListeners.add(this);
	}

	@Override
	protected void onResume() {

		super.onResume();

		this.applyLocale(true);
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onStop() {

		((MelnovoApplication) getApplication()).localeListeners.remove(this);

		super.onStop();
	}
}
