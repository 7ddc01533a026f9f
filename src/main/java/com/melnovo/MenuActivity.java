/*
 * Shows a stack of native menus in a MenuView. pushMenu adds a MenuState linked to the previous
 * top, first saving the view state into the parent. refreshMenu then reapplies the top level's
 * title, pointer, enabled flag and saved view state. The stack and click listener go into a
 * SavedState through saveState and are read back in onCreate. Preferences are applied on resume
 * and on every change, and the report path drives the info panel. onCreate starts the native
 * thread once per process. Back signals the pending result.
 */
package com.melnovo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnovo.report.Report;

import java.io.File;

import app.ui.BaseActivity;
import app.ui.MenuTitleSetup;
import app.ui.ReportListActivity;
import app.ui.SettingsActivity;
import app.ui.StyledLabel;
import app.ui.ToolbarHelper;
import app.ui.UiUtils;

public class MenuActivity extends BaseActivity
		implements AdapterView.OnItemClickListener, SharedPreferences.OnSharedPreferenceChangeListener,
		Report.PathListener, ToolbarHelper.ToolbarCallback {

	public MenuView menuView;
	public MenuItemClickListener itemClickListener;
	/**
	 * Top of the menu stack; parent links lead back to the root, and null means no menu is shown.
	 */
	public MenuState menuState;
	private StyledLabel infoPanel;

	public interface MenuItemClickListener {
		/** Called when a menu item is clicked. **/
		void onMenuItemClick(MenuActivity menuActivity, long menuPointer, int itemIndex);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	public MenuTitleSetup titleSetup = new MenuTitleSetup(this);
	public Handler handler = new Handler();

	/**
	 * One stack level; savedState holds the MenuView state captured when a child level was pushed,
	 * so returning to this level restores its selection.
	 */
	public static final class MenuState {
		/** The native menu pointer. **/
		long menuPointer;
		Parcelable savedState;
		public MenuState parent;
		public boolean enabled = true;

		MenuState(MenuState parent) {
			this.parent = parent;
		}
	}

	/**
	 * Bundles the listener, the whole menu stack and the base activity's own state into one object
	 * for saveState.
	 */
	static final class SavedState {
		MenuItemClickListener listener;
		Object superState;
		MenuState menuState;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A true result from the base class means it already built the menu, so nothing is
		// inflated here.
		if (super.onCreateOptionsMenu(menu)) return true;

		getMenuInflater().inflate(R.menu.ecuscanner, menu);

		try {
			final String reportDir = Report.getReportDirectory();
			// A marker file in the report directory hides the settings item; any exception is
			// swallowed and leaves the menu as inflated.
			if (reportDir != null && new File(reportDir+"/.hide_settings_menu").exists()) {
				menu.removeItem(R.id.app_settings);
			}
		} catch (Exception e) { }

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (super.onPrepareOptionsMenu(menu)) return true;

		return true;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 1 gets its positive button disabled each time it is prepared.
		if (id == 1) {
			((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		}
	}

	/**
	 * Counts the stack depth first, then walks from the top down while filling the array from its
	 * end, so index 0 holds the root title. The window title ends as the last non-empty title:
	 * root "Main", a child with title handle 0 and a grandchild "Engine" give ["Main", null,
	 * "Engine"] and the title "Engine". With an empty stack no title is set.
	 */
	private void updateTitle() {
		int length = 0;
		for (MenuState state = menuState; state != null; state = state.parent) {
			length++;
		}
		final String[] menuTitles = new String[length];
		MenuState state;
		// The pre-decrement stops the walk after exactly the counted number of levels.
		for (state = menuState; --length >= 0; state = state.parent) {
			final long titleRef = MenuView.jniGetLcTitle(state.menuPointer);
			menuTitles[length] = titleRef == 0 ? null : LcString.getLocalized(titleRef);
		}

		String path = "";
		for (int i = 0; i < menuTitles.length; i++) {
			if (menuTitles[i] != null && !menuTitles[i].equals("")) path = menuTitles[i];
			setTitle(path);
		}
	}

	public final void refreshMenu() {
		if (menuState != null) {
			updateTitle();
			menuView.setMenuPointer(menuState.menuPointer);
			menuView.setEnabled(menuState.enabled);

			// A level seen before gets its saved selection back; a new level starts at the first
			// item.
			if (menuState.savedState != null)
				menuView.onRestoreInstanceState(menuState.savedState);
			else
				menuView.setSelection(0);

			// home as up
			backOnHome = menuState.parent != null;
			UiUtils.setHomeAsUpEnabled(this, backOnHome);
		} else {
			menuView.setEnabled(false);
			if (menuState != null)
				menuState.enabled = false;
			menuView.setMenuPointer(0);
			updateTitle();
		}
	}

	public final void pushMenu(long menuPointer) {
		// A menu after a Stop ends the wait that titleSetup shows.
		if (menuState == null) {
			handler.removeCallbacks(titleSetup);
			endProgress();
		}
		// The new level's parent is the old top, or null for the first menu.
		menuState = new MenuState(menuState);

		// save current state
		if (menuState.parent != null)
			menuState.parent.savedState = menuView.onSaveInstanceState();

		menuState.menuPointer = menuPointer;
		refreshMenu();
	}

	@Override
	public final void onPathChanged(String path) {
		// A null path empties and hides the panel and disables the clear control; otherwise the
		// path is shown.
		if (path == null) {
			TextView t = infoPanel.container.findViewById(R.id.txt);
			if (t != null) t.setText("");

			View clear = infoPanel.container.findViewById(R.id.clear);
			if (clear != null) clear.setEnabled(false);

			infoPanel.container.clearAnimation();
			infoPanel.container.setVisibility(View.GONE);
		} else {
			TextView t = infoPanel.container.findViewById(R.id.txt);
			if (t != null) t.setText(path);

			View clear = infoPanel.container.findViewById(R.id.clear);
			if (clear != null) clear.setEnabled(true);

			infoPanel.show();
		}
	}

	@Override
	public final void onViewClicked(int id) {
		if (id == R.id.txt) {
			// show reports
			Intent intent = new Intent(this, ReportListActivity.class);
			startActivity(intent);
		} else if (id == R.id.clear) {
			Report.setReportPath(null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.app_settings:
			Intent intent = new Intent(this, SettingsActivity.class);
			// adapterSettingsEnabled is passed through as an extra.
			intent.putExtra("EXTRA_ENABLE_ADAPTER_SETTINGS", adapterSettingsEnabled);
			startActivity(intent);
			return true;
		case R.id.show_reports:
			intent = new Intent(this, ReportListActivity.class);
			startActivity(intent);
			return true;
		case R.id.stop:
			// mark the pending result as finished
			MelnovoApplication app = getScanApp();
			app.pendingResult.signalCount = Integer.MAX_VALUE;
			app.pendingResult.cancelled = true;
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The grid position is used directly as the native item index; without a listener clicks
		// do nothing.
		if (itemClickListener != null)
			itemClickListener.onMenuItemClick(this, menuView.menuPointer, position);
	}

	/**
	 * A null key applies every setting, and a specific key applies only its own. Updates stay
	 * suspended so the view rebuilds once in applyChanges at the end. Each default is the view's
	 * current value, so a missing key leaves it unchanged.
	 */
	private void applyPreferences(SharedPreferences prefs, String preferenceKey) {
		menuView.updatesSuspended = true;

		if (preferenceKey == null || "PREFERENCE_KEY_MENU_ITEM_TEXT_SIZE_PT".equals(preferenceKey)) {
			// This 8 pt default matches the size MenuView starts with.
			float pt = 8.0F;
			try {
				// the stored value may have another type
				pt = prefs.getFloat("PREFERENCE_KEY_MENU_ITEM_TEXT_SIZE_PT", 8.0F);
			} catch (ClassCastException e) { }
			final float textSize = UiUtils.ptToPx(this, pt);
			menuView.setTextSize(textSize);
		}

		if (preferenceKey == null || "PREFERENCE_KEY_MENU_SHOWICONS".equals(preferenceKey))
			menuView.setShowIcons(prefs.getBoolean("PREFERENCE_KEY_MENU_SHOWICONS", menuView.showIcons));

		if (preferenceKey == null || "PREFERENCE_KEY_MENU_BK_COLOR".equals(preferenceKey))
			menuView.setBkColor(prefs.getInt("PREFERENCE_KEY_MENU_BK_COLOR", menuView.bkColor));

		if (preferenceKey == null || "PREFERENCE_KEY_MENU_ITEM_TEXT_COLOR".equals(preferenceKey))
			menuView.setItemTextColor(prefs.getInt("PREFERENCE_KEY_MENU_ITEM_TEXT_COLOR", menuView.itemTextColor));

		if (preferenceKey == null || "PREFERENCE_KEY_MENU_ITEM_BK_COLOR".equals(preferenceKey))
			menuView.setItemBkColor(prefs.getInt("PREFERENCE_KEY_MENU_ITEM_BK_COLOR", menuView.itemBkColor));

		if (preferenceKey == null || "PREFERENCE_KEY_MENU_ITEM_HIGHLIGHT_COLOR".equals(preferenceKey))
			menuView.setItemBkColorHighlight(prefs.getInt("PREFERENCE_KEY_MENU_ITEM_HIGHLIGHT_COLOR", menuView.itemBkColorHighlight));

		if (preferenceKey == null || "PREFERENCE_KEY_MENU_DIVIDER_COLOR".equals(preferenceKey))
			menuView.setDividerColor(prefs.getInt("PREFERENCE_KEY_MENU_DIVIDER_COLOR", menuView.dividerPaint.getColor()));

		// The highlighted text color always follows the item background color and is reapplied on
		// every call.
		menuView.setItemTextColorHighlight(menuView.itemBkColor);

		menuView.updatesSuspended = false;
		menuView.applyChanges();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String preferenceKey) {
		applyPreferences(prefs, preferenceKey);
	}

	@Override
	public final void onLocaleApplied() {
		super.onLocaleApplied();
		updateTitle();
		if (menuView != null)
			menuView.invalidateViews();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A USB-attach launch into a task where this activity is not the root finishes at once,
		// without building any UI.
		if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(getIntent().getAction()) && !isTaskRoot()) {
			finish();
			return;
		}

		final LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		menuView = new MenuView(this);
		menuView.setOnItemClickListener(this);

		infoPanel = new StyledLabel(this);
		infoPanel.callback = this;

		root.addView(menuView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		root.addView(infoPanel.container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Calls the base method directly, because this class's restoreState override returns only
		// the inner superState, not the SavedState.
		SavedState ss = (SavedState) super.restoreState();
		if (ss != null) {
			itemClickListener = ss.listener;
			menuState = ss.menuState;
		}

		// With no restored stack this shows an empty, disabled menu.
		refreshMenu();
		setContentView(root);

		// The engine's main loop starts with the first menu screen and ends with ShutdownTask.
		MelnovoApplication app = getScanApp();
		// The thread is kept on the application object, so it starts only when none exists in the
		// process.
		if (app.nativeThread == null) {
			// A start after ShutdownTask in the same process registers again what it released.
			if (app.engineEnded) {
				app.engineEnded = false;
				app.registerEngineParts();
			}
			app.nativeThread = new NativeThread(app);
			app.nativeThread.start();
		}
	}

	/**
	 * Back (and up) leaves the shown menu level: the engine's wait for it ends.
	 */
	@Override
	public void onBackPressed() {
		// Back is consumed either way; the base class is never called, so back does not finish
		// this activity.
		if (menuState != null && menuState.enabled)
			signal(getScanApp().pendingResult);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onResume() {
		super.onResume();

		// the settings are using the default preferences file
		// onSharedPreferenceChanged() listener is created and bound to default preferences file
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Applies all settings once before listening, so values changed while paused are picked
		// up; onPause unregisters.
		applyPreferences(prefs, null);
		prefs.registerOnSharedPreferenceChangeListener(this);

		// Syncs the panel with the current path before listening for later changes.
		onPathChanged(Report.getReportPath());
		Report.addPathListener(this);
	}

	@Override
	public void onPause() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		Report.removePathListener(this);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Drops any pending titleSetup run so it cannot touch a destroyed activity.
		handler.removeCallbacks(titleSetup);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stores the top level's view state so refreshMenu can reapply it after recreation.
		if (menuState != null)
			menuState.savedState = menuView.onSaveInstanceState();
	}

	@Override
	public final Object saveState() {
		// The menu stack is stored by reference.
		SavedState state = new SavedState();
		state.listener = itemClickListener;
		state.superState = super.saveState();
		state.menuState = menuState;
		return state;
	}

	@Override
	public final Object restoreState() {
		SavedState state = (SavedState) super.restoreState();
		return state != null ? state.superState : null;
	}
}
