/*
 * Runs one test through a K5TestInterfaceAndroidImpl and shows its input parameters, an action
 * button, a cyclic checkbox, and a results area whose content depends on the interface's mode: a
 * live table with a graph, a plain live table, or an error list. The interface reports changes
 * through the UiListener callbacks, which update the matching views. User actions (button,
 * checkbox, list clicks, dialogs) write back into the interface, and shared fields such as
 * runState, cyclicChecked and listener are changed while holding its monitor. onCreate builds
 * every view in code, in a portrait or a landscape arrangement. onResume loads appearance values
 * from the default shared preferences, and applyColors pushes them into whichever views exist. The
 * interface object is handed to the next instance through the RetainedState that saveState
 * returns, and onCreate reads it back.
 */
package app.ui;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melnovo.LcString;
import com.melnovo.NameValueBox;
import com.melnovo.R;
import com.melnovo.ServiceInfo;
import com.melnovo.sm3.k5test.K5TestInterfaceAndroidImpl;

/**
 * The class implements every listener interface itself, so interface callbacks, list clicks,
 * dialog buttons, preference changes and the checkbox all dispatch to this one instance.
 */
public class K5TestActivity extends BaseActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener,
		View.OnClickListener, K5TestInterfaceAndroidImpl.UiListener,
		ResultListLayout.OnItemActionListener, AbstractDialogHost.ButtonClickListener, CompoundButton.OnCheckedChangeListener
{
	/**
	 * Intent extra key for a long value that onCreate passes to the ServiceInfo constructor; a
	 * missing extra yields 0L.
	 */
	private static String SERVICE_INFO_KEY                                 = "SERVICE_INFO_POINTER_NAME";
	
	
	/**
	 * Carries the test interface and the base class's own saved state in the single object that
	 * saveState returns. onCreate reads the whole object through super.restoreState(), while the
	 * overridden restoreState hands only superState back.
	 */
	static final class RetainedState
	{
		/**
		 * The interface object that is reused by the next activity instance instead of being
		 * rebuilt.
		 */
		K5TestInterfaceAndroidImpl testInterface;
		/**
		 * Whatever the base class's saveState produced, kept opaque and returned unchanged by
		 * restoreState.
		 */
		Object superState;
	}
	
	private ServiceInfo                             serviceInfo;
	
	/**
	 * Shared with the thread that drives the test, so writes to runState, cyclicChecked and
	 * listener happen inside synchronized (testInterface) blocks.
	 */
	K5TestInterfaceAndroidImpl                      testInterface;
	
	Button                                          actionButton;
	
	private CheckBox                                cyclicCheckBox;
	
	ScrollView                                      scrollView;
	private LinearLayout                            rootLayout;
	private LinearLayout                            contentLayout;
	private LinearLayout                            tableContainer;
	LinearLayout                                    bottomLayout;
	private TextView                                statusText;
	private TextView                                headerText;
	private TextView                                liveHeaderText;
	private TextView                                resultsHeaderText;
	
	/**
	 * paramTableView is created once in onCreate and lives as long as the activity; liveTableView
	 * and plainLiveTableView are created and removed by refreshViews as the mode changes, so
	 * either may be null at any time.
	 */
	private ResultListLayout                        paramTableView, liveTableView, plainLiveTableView;
	private ErrorListView                           errorListView;
	/**
	 * Exists only while mode 0 is shown, together with liveTableView; code that uses it must check
	 * for null or rely on that pairing.
	 */
	GraphView2                                      graphView;
	
	/**
	 * Height that refreshViews applies to bottomLayout (portrait) or to graphView (landscape)
	 * while the graph is visible.
	 */
	int                                             expandedHeight                         = 0;
	boolean                                         graphVisible                           = false;
	
	/**
	 * resultsHeaderText visibility to restore once busy text disappears; refreshViews records it
	 * after deciding the header for the current mode.
	 */
	private int                                     savedVisibility                        = View.GONE;
	
	/**
	 * Zero until onCreate sets the 7 pt default; loadPreferences may later replace it with a
	 * stored size.
	 */
	private int                                     itemTextSizePx                         = 0;
	private int                                     windowBkColor                          = Color.WHITE;
	private int                                     itemTextColor                          = Color.BLACK;
	private int                                     itemTextColorHighlight                 = Color.WHITE;
	private int                                     itemValueColor                         = Color.BLUE;
	private int                                     itemValueColorHighlight                = Color.BLUE;
	private boolean                                 itemValueBold                          = true;
	private int                                     buttonTextSizePx                       = 0;
	private int                                     headerTextColor                        = Color.WHITE;
	private int                                     headerBkColor                          = Color.GRAY;
	/**
	 * Busy text from the previous updateStatusText call; null means no busy text was shown, which
	 * lets that method detect the first appearance of busy text.
	 */
	private String                                  lastStatusText                         = null;
	
	private int                                     graphSurfaceBkColor                    = Color.rgb(0, 0, 0x5e);
	private int                                     graphScaleTextColor                    = Color.WHITE;
	private int                                     graphScaleBkColor                      = Color.DKGRAY;
	private int                                     graphGridColor                         = Color.rgb(70, 70, 70);
	private int                                     graphSubGridColor                      = Color.rgb(50, 50, 50);
	private int                                     graphLine1Color                        = Color.GREEN;
	private int                                     graphLine2Color                        = Color.RED;
	private int                                     graphLine3Color                        = Color.MAGENTA;
	private int                                     graphLine4Color                        = Color.CYAN;
	private int                                     graphLine5Color                        = Color.LTGRAY;
	/**
	 * Zero until onCreate sets the 2 dp default; a stored line size replaces it only when it is
	 * greater than zero.
	 */
	private int                                     graphLineSizePx                        = 0;
	
	/**
	 * Receives the answer from the start-confirmation dialog that onClick opens in run state 2.
	 */
	private ConfirmListener2 messageListener = new ConfirmListener2(this);
	
	/**
	 * Pushes the cached size and color fields into every view that currently exists. The null
	 * checks are needed because the mode views come and go with refreshViews, while this method
	 * runs after every preference load as well as after each refresh. rootLayout is used without a
	 * check, so this must not run before onCreate has built it. Each list receives its setters
	 * between updating = true and updating = false, followed by a single applyAppearance call;
	 * keep that order when adding setters.
	 */
	private void applyColors()
	{
		this.rootLayout.setBackgroundColor(this.windowBkColor);
		
		if (this.paramTableView != null)
		{
			this.paramTableView.updating = true;
			this.paramTableView.setTextSizePx(this.itemTextSizePx);
			this.paramTableView.setItemTextColor(this.itemTextColor);
			this.paramTableView.setItemTextColorHighlight(this.itemTextColorHighlight);
			this.paramTableView.setItemBkColor(this.windowBkColor);
			this.paramTableView.setItemValueColor(this.itemValueColor);
			this.paramTableView.setItemValueColorHighlight(this.itemValueColorHighlight);
			this.paramTableView.updating = false;
			this.paramTableView.applyAppearance();
		}
		
		if (this.liveTableView != null)
		{
			this.liveTableView.updating = true;
			this.liveTableView.setTextSizePx(this.itemTextSizePx);
			this.liveTableView.setItemTextColor(this.itemTextColor);
			this.liveTableView.setItemTextColorHighlight(this.itemTextColorHighlight);
			this.liveTableView.setItemBkColor(this.windowBkColor);
			this.liveTableView.setItemValueColor(this.itemValueColor);
			this.liveTableView.setItemValueColorHighlight(this.itemValueColorHighlight);
			this.liveTableView.updating = false;
			this.liveTableView.applyAppearance();
		}
		
		if (this.graphView != null)
		{
			this.graphView.setGraphSurfaceBkColor(this.graphSurfaceBkColor);
			this.graphView.setGraphScaleTextColor(this.graphScaleTextColor);
			this.graphView.setGraphScaleBkColor(this.graphScaleBkColor);
			this.graphView.setGraphGridColor(this.graphGridColor);
			this.graphView.setGraphSubGridColor(this.graphSubGridColor);
			this.graphView.setGraphLineColor(0, this.graphLine1Color);
			this.graphView.setGraphLineColor(1, this.graphLine2Color);
			this.graphView.setGraphLineColor(2, this.graphLine3Color);
			this.graphView.setGraphLineColor(3, this.graphLine4Color);
			this.graphView.setGraphLineColor(4, this.graphLine5Color);
			this.graphView.setGraphLineSize(this.graphLineSizePx);
		}
		
		if (this.plainLiveTableView != null)
		{
			this.plainLiveTableView.updating = true;
			this.plainLiveTableView.setTextSizePx(this.itemTextSizePx);
			this.plainLiveTableView.setItemTextColor(this.itemTextColor);
			this.plainLiveTableView.setItemTextColorHighlight(this.itemTextColorHighlight);
			this.plainLiveTableView.setItemBkColor(this.windowBkColor);
			this.plainLiveTableView.setItemValueColor(this.itemValueColor);
			this.plainLiveTableView.setItemValueColorHighlight(this.itemValueColorHighlight);
			this.plainLiveTableView.updating = false;
			this.plainLiveTableView.applyAppearance();
		}
		
		if (this.errorListView != null)
		{
			this.errorListView.updating = true;
			this.errorListView.setTextSizePx(this.itemTextSizePx);
			this.errorListView.setItemTextColor(this.itemTextColor);
			this.errorListView.setItemTextColorHighlight(this.itemTextColorHighlight);
			this.errorListView.setItemBkColor(this.windowBkColor);
			this.errorListView.setItemValueColor(this.itemValueColor);
			this.errorListView.setItemValueColorHighlight(this.itemValueColorHighlight);
			this.errorListView.updating = false;
			this.errorListView.applyAppearance();
		}
		
		if (this.headerText != null)
		{
			// The three header texts share one size and color pair, so changing the header
			// preferences restyles all of them at once.
			this.headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.itemTextSizePx);
			this.headerText.setTextColor(this.headerTextColor);
			this.headerText.setBackgroundColor(this.headerBkColor);
		}
		
		if (this.liveHeaderText != null)
		{
			this.liveHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.itemTextSizePx);
			this.liveHeaderText.setTextColor(this.headerTextColor);
			this.liveHeaderText.setBackgroundColor(this.headerBkColor);
		}
		
		if (this.resultsHeaderText != null)
		{
			this.resultsHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.itemTextSizePx);
			this.resultsHeaderText.setTextColor(this.headerTextColor);
			this.resultsHeaderText.setBackgroundColor(this.headerBkColor);
		}
			
		if (this.actionButton != null)
		{
			// The button is sized from the button size, not the item size, so the two preferences
			// scale separately.
			this.actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.buttonTextSizePx);
			// Measure with a fixed placeholder text so the button keeps a stable width
			CharSequence text = this.actionButton.getText();
			this.actionButton.setText("QQQQQQQQQ");
			this.actionButton.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			this.actionButton.setWidth(this.actionButton.getMeasuredWidth());
			// Putting the saved text back keeps the current run-state label; only the width comes
			// from the placeholder.
			this.actionButton.setText(text);
		}
		if (this.statusText != null)
		{
			this.statusText.setTextColor(this.itemTextColor);
			// This overrides the fixed size of 25 set in onCreate with the preference-driven
			// button size.
			this.statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.buttonTextSizePx);
		}
		if (this.cyclicCheckBox != null)
		{
			this.cyclicCheckBox.setTextColor(this.itemTextColor);
			this.cyclicCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.itemTextSizePx);
		}
	}
	
	/**
	 * Rebuilds the results area from the interface's current mode and data. First it tears down
	 * views that belong to other modes, then it creates or refills the views for this mode, then
	 * it sets the layout heights and reapplies colors. It runs from onCreate and from
	 * onLivedataModeSet.
	 */
	private void refreshViews()
	{
		boolean graphVisible = false;
		// The mode is read once so that the teardown and the build steps agree even if the
		// interface changes it meanwhile.
		final int mode = this.testInterface.mode;
		
		// Views owned by other modes are torn down before the current mode's views are built. Mode
		// 0 owns liveTableView and graphView, mode 1 owns plainLiveTableView, and mode 3 owns
		// errorListView. Any other mode leaves none of them.
		if (mode != 0)
		{
			this.liveHeaderText.setVisibility(View.GONE);
			if (this.liveTableView != null)
			{
				this.liveTableView.clearItems();
				this.tableContainer.removeView(this.liveTableView);
				this.liveTableView = null;
			}
			if (this.graphView != null)
			{
				this.graphView.clearSeries();
				this.contentLayout.removeView(this.graphView);
				this.graphView = null;
			}
		}
		
		if (mode != 1)
		{
			// For mode 1 this hides the results header, and the mode != 3 block below hides it
			// again; case 1 then makes it visible. Example: mode 1 ends with the header VISIBLE,
			// while mode 0 ends with it GONE.
			this.resultsHeaderText.setVisibility(View.GONE);
			if (this.plainLiveTableView != null)
			{
				this.plainLiveTableView.clearItems();
				this.contentLayout.removeView(this.plainLiveTableView);
				this.plainLiveTableView = null;
			}
		}
		
		if (mode != 3)
		{
			this.resultsHeaderText.setVisibility(View.GONE);
			if (this.errorListView != null)
			{
				this.errorListView.clearEntries();
				this.contentLayout.removeView(this.errorListView);
				this.errorListView = null;
			}
		}
		
		switch (mode)
		{
			case 3:
			{
				this.resultsHeaderText.setVisibility(View.VISIBLE);
				if (this.errorListView == null)
				{
					this.errorListView = new ErrorListView(this);
					this.contentLayout.addView(this.errorListView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f));
				}
				// The list is cleared and refilled from row 0 to getTabularRowCount() - 1, so a
				// refresh never duplicates rows; onTabularUpdated later appends only the rows
				// after these.
				this.errorListView.updating = true;
				this.errorListView.clearEntries();
				final int tabCount = this.testInterface.getTabularRowCount();
				for (int i = 0; i < tabCount; ++i)
				{
					this.errorListView.addEntry(this.testInterface.getTabularRow(i));
				}
				this.errorListView.endUpdate();
			}
			break;
			
			case 1:
			{
				this.resultsHeaderText.setVisibility(View.VISIBLE);
				if (this.plainLiveTableView == null)
				{
					this.plainLiveTableView = new ResultListLayout(this);
					this.contentLayout.addView(this.plainLiveTableView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f));
				}
				
				// Rebuilding from scratch while updating is set, then calling endUpdate, matches
				// the batching used for the other lists.
				this.plainLiveTableView.updating = true;
				this.plainLiveTableView.clearItems();
				final int itemCount = this.testInterface.getLivedataCount();
				for (int i = 0; i < itemCount; ++i)
				{
					DataSeries series = this.testInterface.getLivedataItem(i);
					// Clears flags 1 and 2, which mode 0 sets for rows of liveTableView and for
					// graphed series.
					series.removeFlags(3);
					this.plainLiveTableView.addItem(series);
				}
				this.plainLiveTableView.endUpdate();
			}
			break;
			
			case 0:
			{
				graphVisible = true;
				
				this.liveHeaderText.setVisibility(View.VISIBLE);
				if (this.liveTableView == null)
				{
					this.liveTableView = new ResultListLayout(this);
					this.liveTableView.listener = this;
					this.tableContainer.addView(this.liveTableView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
				}
				if (this.graphView == null)
				{
					this.graphView = new GraphView2(this);
					this.contentLayout.addView(this.graphView);
				}
				this.liveTableView.updating = true;
				this.liveTableView.clearItems();
				this.graphView.clearSeries();
				final int itemCount = this.testInterface.getLivedataCount();
				for (int i = 0; i < itemCount; ++i)
				{
					DataSeries series = this.testInterface.getLivedataItem(i);
					// Flag 1 marks the series as a row of liveTableView; mode 1 clears it again.
					series.addFlags(1);
					this.liveTableView.addItem(series);
					// A series is graphed if it is enabled, or if it already carries flag 2 from a
					// user check in an earlier mode 0 build. This keeps manually checked series on
					// the graph across refreshes; flag 2 is then set for every graphed series.
					if (series.enabled || (series.flags & 2) != 0)
					{
						this.graphView.addSeries(series);
						series.addFlags(2);
					}
				}
				this.liveTableView.endUpdate();
				
				double sampleInterval = this.testInterface.sampleInterval;
				// A zero interval would give the x axis an empty range, so 10000.0 is used
				// instead.
				if (sampleInterval == 0.0)
				{
					sampleInterval = 10000.0;
				}
				this.graphView.setXAxisRealValueRange(sampleInterval);
				// The x axis starts at the interface's last timestamp, and onLivedataDataReady
				// later moves it to each series' newest timestamp.
				this.graphView.setXAxisStartOffset(this.testInterface.lastTimestamp);
				
			}
			break;
		}
		
		this.graphVisible = graphVisible;
		// Recorded after the mode has decided the header, so updateStatusText restores the header
		// to this value when busy text clears.
		this.savedVisibility = this.resultsHeaderText.getVisibility();
		
		// bottomLayout exists only in portrait. There the graph fills bottomLayout, which takes
		// expandedHeight while the graph is visible and wraps its content otherwise. In landscape
		// the graph itself takes expandedHeight.
		if (this.bottomLayout != null)
		{
			if (this.graphView != null)
			{
				this.graphView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f));
			}
			this.bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.graphVisible ? this.expandedHeight : LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
		}
		else if (this.graphView != null)
		{
			this.graphView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.expandedHeight));
		}
		
		// Newly created mode views start with default styling, so the cached appearance is
		// reapplied here.
		applyColors();
		
		// Views were added and removed, and layout params replaced, above; this requests a new
		// layout pass for the content.
		this.contentLayout.requestLayout();
	}
	
	/**
	 * Maps the run state to the button label and enabled flag. The button is enabled first and
	 * each waiting case disables it again. Example: state 4 shows k5_starting and is disabled,
	 * while state 5 shows k5_abort and stays clickable. An unlisted state gives an empty, disabled
	 * button.
	 */
	private void updateButton()
	{
		this.actionButton.setEnabled(true);
		switch (this.testInterface.getRunState())
		{
			case 0:
				this.actionButton.setText(R.string.k5_wait);
				this.actionButton.setEnabled(false);
				break;
			case 2:
				this.actionButton.setText(R.string.k5_start);
				break;
			case 4:
				this.actionButton.setText(R.string.k5_starting);
				this.actionButton.setEnabled(false);
				break;
			case 5:
				this.actionButton.setText(R.string.k5_abort);
				break;
			case 6:
				this.actionButton.setText(R.string.k5_aborting);
				this.actionButton.setEnabled(false);
				break;
			default:
				this.actionButton.setText("");
				this.actionButton.setEnabled(false);
				break;
		}
	}
	
	// Scrolls the action button into view while live data is shown
	static void scrollToActionButton(K5TestActivity activity)
	{
		// Scrolls only in mode 0 and only in run states 2, 5 or 6, that is, when the button is
		// clickable and the graph area can push it out of view. The scroll target is the button's
		// top inside scrollView.
		if (activity.testInterface.mode == 0)
		{
			switch (activity.testInterface.getRunState())
			{
				case 2:
				case 5:
				case 6:
				{
					Rect rect = UiUtils.getButtonRectInScroll(activity.scrollView, activity.actionButton);
					activity.scrollView.smoothScrollTo(0, rect.top);
				}
				break;
				
				default:
					break;
			}
		}
	}
	
	/**
	 * Rebuilds the parameter table from the interface's input parameters. The header is shown only
	 * when there is at least one parameter; a count of 0 hides it. onInputParamAdded later adds
	 * single rows without clearing.
	 */
	private void fillTable()
	{
		if (this.paramTableView != null)
		{
			this.paramTableView.updating = true;
			this.paramTableView.clearItems();
			final int count = this.testInterface.getInputParamCount();
			for (int i = 0; i < count; ++i)
			{
				this.paramTableView.addItem(this.testInterface.getInputParam(i));
			}
			this.paramTableView.updating = false;
			this.paramTableView.applyAppearance();

			this.headerText.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * While the interface has busy text, only statusText is shown among contentLayout's children,
	 * and the regular views are hidden. When the text clears, they return and the results header
	 * gets its saved visibility back. Example: in mode 1 the header is VISIBLE. Busy text "A"
	 * saves VISIBLE and hides the header, busy text "B" leaves the saved value alone, and null
	 * restores VISIBLE.
	 */
	private void updateStatusText()
	{
		String text = this.testInterface.busyText;
		int regularVis = text != null ? View.GONE : View.VISIBLE;
		int statusVis = text != null ? View.VISIBLE : View.GONE;

		// An empty string is shown rather than null while the status text is hidden.
		this.statusText.setText(text != null ? text : "");
		final int childCount = this.contentLayout.getChildCount();
		for (int i = 0; i < childCount; ++i)
		{
			View child = this.contentLayout.getChildAt(i);
			if (child == this.statusText)
			{
				child.setVisibility(statusVis);
			}
			else if (child == this.resultsHeaderText)
			{
				// The resultsHeaderText visibility is saved only when busy text first appears
				// (lastStatusText still null). Later busy-text updates would otherwise save the
				// GONE set here and lose the real value.
				if (text != null)
				{
					if (this.lastStatusText == null)
					{
						this.savedVisibility = this.resultsHeaderText.getVisibility();
						this.resultsHeaderText.setVisibility(View.GONE);
					}
				}
				else
				{
					this.resultsHeaderText.setVisibility(this.savedVisibility);
				}
			}
			else
			{
				child.setVisibility(regularVis);
			}
		}
		if (this.liveTableView != null)
		{
			// liveTableView sits in tableContainer, not in contentLayout, so the loop above
			// never reaches it.
			this.liveTableView.setVisibility(regularVis);
		}
		
		this.contentLayout.requestLayout();
		// Stored last, so the next call can tell a first appearance of busy text from a change of
		// busy text.
		this.lastStatusText = text;
	}

	/**
	 * The checkbox is shown only when isCommonFlag() is true and is editable only in run state 2.
	 * setChecked notifies onCheckedChanged only when the state actually changes, and then the same
	 * value is written back into the interface.
	 */
	private void updateCyclicBox()
	{
		this.cyclicCheckBox.setVisibility(this.testInterface.isCommonFlag() ? View.VISIBLE : View.GONE);
		this.cyclicCheckBox.setChecked(this.testInterface.isCyclicChecked());
		this.cyclicCheckBox.setEnabled(this.testInterface.getRunState() == 2);
	}

	/**
	 * The common settings decide whether the cyclic checkbox is shown and checked, so only the
	 * checkbox is refreshed.
	 */
	@Override
	public final void onCommonSettingsChanged()
	{
		updateCyclicBox();
	}

	/**
	 * Adds one parameter row without rebuilding. A first row also makes the header visible, which
	 * fillTable hid when the count was 0.
	 */
	@Override
	public final void onInputParamAdded(ValueRowModel row)
	{
		if (this.paramTableView != null)
		{
			this.headerText.setVisibility(View.VISIBLE);
			this.paramTableView.addItem(row);
		}
	}

	/**
	 * Incremental counterpart of refreshViews for one new series, applied to whichever live list
	 * exists. Listeners are notified only when the flags actually change. Unlike refreshViews,
	 * only enabled series are graphed here, because a new series has no earlier user check.
	 */
	@Override
	public final void onLivedataAdded(DataSeries series)
	{
		if (this.liveTableView != null)
		{
			int oldFlags = series.flags;
			series.flags |= 1;
			if (oldFlags != series.flags)
			{
				series.notifyListeners();
			}
			this.liveTableView.addItem(series);
			if (series.enabled)
			{
				oldFlags = series.flags;
				series.flags |= 2;
				if (oldFlags != series.flags)
				{
					series.notifyListeners();
				}
				// graphView is non-null here because refreshViews creates and removes it together
				// with liveTableView.
				this.graphView.addSeries(series);
			}
		}
		if (this.plainLiveTableView != null)
		{
			int oldFlags = series.flags;
			// Rows of plainLiveTableView carry neither flag 1 nor flag 2, matching refreshViews for
			// mode 1.
			series.flags &= ~3;
			if (oldFlags != series.flags)
			{
				series.notifyListeners();
			}
			this.plainLiveTableView.addItem(series);
		}
	}

	/**
	 * A mode change can swap the whole results area, so the full rebuild runs.
	 */
	@Override
	public final void onLivedataModeSet()
	{
		refreshViews();
	}

	/**
	 * Called with the new run state. The parameter table and the graph cursor are active only in
	 * run state 2. When the cursor setting flips, the scroll offset returns to its minimum so the
	 * graph redraws from a known position. State 7 closes the activity.
	 */
	@Override
	public final void onRunState(int state)
	{
		this.paramTableView.setEnabled(2 == this.testInterface.getRunState());
		updateButton();
		
		if (this.graphView != null)
		{
			final boolean isCursorEnabled = 2 == this.testInterface.getRunState();
			if (this.graphView.mCursorEnabled != isCursorEnabled)
			{
				this.graphView.mCursorEnabled = isCursorEnabled;
				this.graphView.mScrollOffset = this.graphView.mScrollOffsetMin;
				this.graphView.invalidate();
			}
		}
		
		updateCyclicBox();
		
		switch (state)
		{
		case 2:
			break;
			
		case 7:
			finish();
			break;
		}
	}

	/**
	 * Moves the graph's x-axis start to this series' newest timestamp; it does nothing when no
	 * graph is shown.
	 */
	@Override
	public final void onLivedataDataReady(DataSeries series)
	{
		if (this.graphView != null)
		{
			this.graphView.setXAxisStartOffset(series.lastTimestamp);
		}
	}

	/**
	 * The busy text lives in the interface, so the status area is rebuilt from it.
	 */
	@Override
	public final void onBusyTextChanged()
	{
		updateStatusText();
	}
	
	/**
	 * Appends only rows the list does not yet show, counting from its current size. Example: 7
	 * rows in the interface and 4 shown gives three passes that add rows 4, 5 and 6. When the
	 * count is equal or smaller, nothing is added. It reads from the passed interface, not the
	 * field.
	 */
	@Override
	public final void onTabularUpdated(K5TestInterfaceAndroidImpl testInterface)
	{
		if (this.errorListView != null)
		{
			int rowCount = testInterface.getTabularRowCount();
			int shownCount = this.errorListView.rows.size();

			for (int i = rowCount - shownCount; i > 0; --i, ++shownCount)
			{
				this.errorListView.addEntry(testInterface.getTabularRow(shownCount));
			}
		}
	}

	/**
	 * Empties the error list so that later onTabularUpdated calls start counting again from zero
	 * shown rows.
	 */
	@Override
	public final void onTabularCleared()
	{
		if (this.errorListView != null)
		{
			this.errorListView.clearEntries();
		}
	}

	/**
	 * Result codes accepted by isZeroCode or isTenCode show nothing. Any other code opens a
	 * message dialog whose text resource comes from KeyUtils.getResourceId(code), with no click
	 * listener.
	 */
	@Override
	public final void onRunResult(int code)
	{
		if (KeyUtils.isZeroCode(code) || KeyUtils.isTenCode(code))
		{
			return;
		}
		
		DialogFactory.DialogRequest params = new DialogFactory.DialogRequest();
		params.messageResId = KeyUtils.getResourceId(code);
		params.style = 16;
		DialogRequest dialogRequest = new DialogRequest((byte) 0);
		dialogRequest.dialogId = 851969;
		dialogRequest.payload = params;
		dialogRequest.clickListener = null;
		showDialog(dialogRequest);
	}

	/**
	 * Opens a numeric editor only for the parameter table and only in run state 2, so values
	 * cannot change during a run. The field spec is prefilled from the parameter row in the
	 * current language, with its step, precision, range and current value. ValueSelectedListener
	 * receives both the row and the spec to apply the result.
	 */
	@Override
	public final void onItemClicked(ResultListLayout list, int row)
	{
		if (list != this.paramTableView)
		{
			return;
		}
		if (2 != this.testInterface.getRunState())
		{
			return;
		}
		
		// A row index that has no matching parameter is ignored rather than opening an empty
		// editor.
		ValueRowModel p = this.testInterface.findInputParam(row);
		if (p == null)
		{
			return;
		}
		
		NameValueBox.FieldSpec box = new NameValueBox.FieldSpec();
		box.type = 4;
		box.title = p.titleStrings.mLang[LcString.currentLanguage];
		box.unitText = p.valueStrings.mLang[LcString.currentLanguage];
		box.stepSize = p.step;
		box.decimals = p.precision;
		box.rangeMin = p.minValue;
		box.rangeMax = p.maxValue;
		box.value = p.currentValue;
		
		DialogRequest dialogRequest = new DialogRequest((byte) 0);
		dialogRequest.dialogId = 851971;
		dialogRequest.payload = box;
		dialogRequest.clickListener = new ValueSelectedListener(this, p, box);
		showDialog(dialogRequest);
	}

	/**
	 * Handles check toggles on liveTableView rows, which add a series to the graph or remove it.
	 * It returns false for any other list and otherwise echoes checked, including when no series
	 * matches the index.
	 */
	@Override
	public final boolean onItemChecked(ResultListLayout list, int index, boolean checked)
	{
		if (list != this.liveTableView)
		{
			return false;
		}
		
		DataSeries series = this.testInterface.findLivedataItem(index);
		if (series == null)
		{
			return checked;
		}
		
		if (checked)
		{
			int oldFlags = series.flags;
			series.flags |= 2;
			if (oldFlags != series.flags)
			{
				series.notifyListeners();
			}
			// graphView is non-null here because onItemChecked acts only on liveTableView, which
			// exists only together with graphView.
			this.graphView.addSeries(series);
		}
		else
		{
			int oldFlags = series.flags;
			series.flags &= ~2;
			if (oldFlags != series.flags)
			{
				series.notifyListeners();
			}
			// Detach the series from the graph and force a redraw
			GraphView2 graph = this.graphView;
			if (graph.mSeries.contains(series))
			{
				series.listeners.remove(graph);
				graph.mSeries.remove(series);
				graph.mUpdateFlags |= 0x28;
				graph.invalidate();
			}
		}
		
		return checked;
	}
	
	/**
	 * A null key loads every appearance value, while a non-null key reloads only the matching one;
	 * applyColors then runs in both cases. Color values default to the current field, so a missing
	 * key keeps the current color. The text sizes are stored in points and converted to pixels. A
	 * stored value of another type raises ClassCastException and leaves the default (7 pt or 12
	 * pt) in use.
	 */
	private void loadPreferences(SharedPreferences pref, String key)
	{
		float lineSizeDp;
		
		int defaultSizePt = 7;
		if (key == null || "PREFERENCE_KEY_K5TESTS_ITEM_TEXT_SIZE_PT".equals(key))
		{
			float itemTextSizePt = defaultSizePt;
			try
			{
				itemTextSizePt = pref.getFloat("PREFERENCE_KEY_K5TESTS_ITEM_TEXT_SIZE_PT", defaultSizePt);
			}
			catch (ClassCastException ex)
			{
			}
			this.itemTextSizePx = UiUtils.ptToPx(this, itemTextSizePt);
		}

		if (key == null || "PREFERENCE_KEY_K5TESTS_WINDOW_BK_COLOR".equals(key))
		{
			this.windowBkColor = pref.getInt("PREFERENCE_KEY_K5TESTS_WINDOW_BK_COLOR", this.windowBkColor);
		}
		
		if (key == null || "PREFERENCE_KEY_K5TESTS_ITEM_TEXT_COLOR".equals(key))
		{
			this.itemTextColor = pref.getInt("PREFERENCE_KEY_K5TESTS_ITEM_TEXT_COLOR", this.itemTextColor);
		}
		
		if (key == null || "PREFERENCE_KEY_K5TESTS_ITEM_VALUE_COLOR".equals(key))
		{
			this.itemValueColor = pref.getInt("PREFERENCE_KEY_K5TESTS_ITEM_VALUE_COLOR", this.itemValueColor);
		}
		
		if (key == null || "PREFERENCE_KEY_K5TESTS_ITEM_VALUE_BOLD".equals(key))
		{
			// Read and cached here, but applyColors does not pass it to any view.
			this.itemValueBold = pref.getBoolean("PREFERENCE_KEY_K5TESTS_ITEM_VALUE_BOLD", this.itemValueBold);
		}
		
		// The same local is reused; from here on it holds the 12 pt default for the button text.
		defaultSizePt = 12;
		if (key == null || "PREFERENCE_KEY_K5TESTS_BUTTON_TEXT_SIZE_PT".equals(key))
		{
			float buttonTextSizePt = defaultSizePt;
			try
			{
				buttonTextSizePt = pref.getFloat("PREFERENCE_KEY_K5TESTS_BUTTON_TEXT_SIZE_PT", defaultSizePt);
			}
			catch (ClassCastException ex)
			{
			}
			this.buttonTextSizePx = UiUtils.ptToPx(this, buttonTextSizePt);
		}

		if (key == null || "PREFERENCE_KEY_K5TESTS_HEADER_TEXT_COLOR".equals(key))
		{
			this.headerTextColor = pref.getInt("PREFERENCE_KEY_K5TESTS_HEADER_TEXT_COLOR", this.headerTextColor);
		}
		
		if (key == null || "PREFERENCE_KEY_K5TESTS_HEADER_BK_COLOR".equals(key))
		{
			this.headerBkColor = pref.getInt("PREFERENCE_KEY_K5TESTS_HEADER_BK_COLOR", this.headerBkColor);
		}
		
		if (key == null || "PREFERENCE_KEY_K5TESTS_GRAPH_SURFACE_BK_COLOR".equals(key))
		{
			this.graphSurfaceBkColor = pref.getInt("PREFERENCE_KEY_K5TESTS_GRAPH_SURFACE_BK_COLOR", this.graphSurfaceBkColor);
		}
		
		if (key == null || "PREFERENCE_KEY_K5TESTS_GRAPH_SCALE_TEXT_COLOR".equals(key))
		{
			this.graphScaleTextColor = pref.getInt("PREFERENCE_KEY_K5TESTS_GRAPH_SCALE_TEXT_COLOR", this.graphScaleTextColor);
		}
		
		if (key == null || "PREFERENCE_KEY_K5TESTS_GRAPH_SCALE_BK_COLOR".equals(key))
		{
			this.graphScaleBkColor = pref.getInt("PREFERENCE_KEY_K5TESTS_GRAPH_SCALE_BK_COLOR", this.graphScaleBkColor);
		}
		
		if (key == null || "PREFERENCE_KEY_K5TESTS_GRAPH_GRID_COLOR".equals(key))
		{
			this.graphGridColor = pref.getInt("PREFERENCE_KEY_K5TESTS_GRAPH_GRID_COLOR", this.graphGridColor);
		}
		
		if (key == null || "PREFERENCE_KEY_K5TESTS_GRAPH_SUBGRID_COLOR".equals(key))
		{
			this.graphSubGridColor = pref.getInt("PREFERENCE_KEY_K5TESTS_GRAPH_SUBGRID_COLOR", this.graphSubGridColor);
		}
		
		if (key == null || "PREFERENCE_KEY_K5TESTS_GRAPH_LINE1_COLOR".equals(key))
		{
			this.graphLine1Color = pref.getInt("PREFERENCE_KEY_K5TESTS_GRAPH_LINE1_COLOR", this.graphLine1Color);
		}
		
		if (key == null || "PREFERENCE_KEY_K5TESTS_GRAPH_LINE2_COLOR".equals(key))
		{
			this.graphLine2Color = pref.getInt("PREFERENCE_KEY_K5TESTS_GRAPH_LINE2_COLOR", this.graphLine2Color);
		}
		
		if (key == null || "PREFERENCE_KEY_K5TESTS_GRAPH_LINE3_COLOR".equals(key))
		{
			this.graphLine3Color = pref.getInt("PREFERENCE_KEY_K5TESTS_GRAPH_LINE3_COLOR", this.graphLine3Color);
		}
		
		if (key == null || "PREFERENCE_KEY_K5TESTS_GRAPH_LINE4_COLOR".equals(key))
		{
			this.graphLine4Color = pref.getInt("PREFERENCE_KEY_K5TESTS_GRAPH_LINE4_COLOR", this.graphLine4Color);
		}
		
		if (key == null || "PREFERENCE_KEY_K5TESTS_GRAPH_LINE5_COLOR".equals(key))
		{
			this.graphLine5Color = pref.getInt("PREFERENCE_KEY_K5TESTS_GRAPH_LINE5_COLOR", this.graphLine5Color);
		}
		
		// The line size is applied only when the stored value is greater than zero. A missing key
		// reads as 0.0f and keeps the current pixel size, which is 2 dp from onCreate unless
		// changed before.
		if ((key == null || "PREFERENCE_KEY_K5TESTS_GRAPH_LINE_SIZE_DP".equals(key)) &&
			(lineSizeDp = pref.getFloat("PREFERENCE_KEY_K5TESTS_GRAPH_LINE_SIZE_DP", 0.0f)) > 0.0f)
		{
			this.graphLineSizePx = UiUtils.dipToPx(this, lineSizeDp);
		}
		
		applyColors();
	}
	
	/**
	 * Registered in onResume and unregistered in onPause, so preference edits are applied only
	 * while the activity is in the foreground, one key at a time.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key)
	{
		loadPreferences(pref, key);
	}

	/**
	 * Handles only the action button. In run state 2 it asks for confirmation, and the dialog text
	 * is built from conditions and sequence, each section added only when it is non-null, followed
	 * by the start question. In states 4 or 5 it requests an abort.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == this.actionButton)
		{
			switch (this.testInterface.getRunState())
			{
				case 2:
				{
					String notice = "";
					
					if (this.testInterface.conditions != null)
					{
						notice += getResources().getString(R.string.k5_conditions) + ":\n";
						notice += this.testInterface.conditions + "\n\n";
					}
					
					if (this.testInterface.sequence != null)
					{
						notice += getResources().getString(R.string.k5_sequence) + ":\n";
						notice += this.testInterface.sequence + "\n\n";
					}
					
					notice += getResources().getString(R.string.k5_start_question);
					
					DialogFactory.DialogRequest params = new DialogFactory.DialogRequest();
					params.message = notice;
					params.style = 36;
					DialogRequest dialogData = new DialogRequest((byte) 0);
					dialogData.dialogId = 851969;
					dialogData.payload = params;
					dialogData.clickListener = this.messageListener;
					showDialog(dialogData);
					
				}
				break;
					
				case 4:
				case 5:
				{
					// runState is checked again inside the lock because the runner may have moved
					// it on after getRunState was read, and only a state of 4 or 5 is switched to
					// 6.
					synchronized (this.testInterface)
					{
						if (this.testInterface.runState == 4 ||
							this.testInterface.runState == 5)
						{
							this.testInterface.runState = 6;
						}
					}
					updateButton();
				}
				break;
			}
		}
	}
	
	/**
	 * The box's state is written into the interface under its lock because the runner thread reads
	 * cyclicChecked.
	 */
	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked)
	{
		if (v == this.cyclicCheckBox)
		{
			synchronized (this.testInterface)
			{
				this.testInterface.cyclicChecked  = isChecked;
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.k5test, menu);
		return true;
	}
	
	/**
	 * The info item is enabled only in run state 2, so the description dialog cannot open during a
	 * run.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		MenuItem menuItem = menu.findItem(R.id.menu_item_info);
		if (menuItem != null)
		{
			menuItem.setEnabled((this.testInterface.getRunState() == 2));
		}
		return true;
	}
	
	/**
	 * The info dialog lists description, conditions and sequence, each only when it is non-null.
	 * Example: only the description set gives "<label>:\n<text>\n\n". The sequence section gets no
	 * trailing blank lines. When all three are null, k5_no_info is shown instead.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.menu_item_info:
		{
			String text = "";
			
			if (this.testInterface.description != null)
			{
				text += getResources().getString(R.string.k5_description) + ":\n";
				text += this.testInterface.description + "\n\n";
			}
			
			if (this.testInterface.conditions != null)
			{
				text += getResources().getString(R.string.k5_conditions) + ":\n";
				text += this.testInterface.conditions + "\n\n";
			}
			
			if (this.testInterface.sequence != null)
			{
				text += getResources().getString(R.string.k5_sequence) + ":\n";
				text += this.testInterface.sequence;
			}
			
			if (text.length() == 0)
			{
				text = getResources().getString(R.string.k5_no_info);
			}
			
			DialogFactory.DialogRequest params = new DialogFactory.DialogRequest();
			params.message = text;
			params.style = 64;
			DialogRequest dialogData = new DialogRequest((byte) 0);
			dialogData.dialogId = 851969;
			dialogData.payload = params;
			dialogData.clickListener = null;
			showDialog(dialogData);
			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Setup order matters. The default sizes come first, then the views, then the interface
	 * (reused or new), then setContentView, and only then the fill and update calls. refreshViews
	 * and updateStatusText need both the views and testInterface. Landscape splits the root 4:6
	 * between a scrolling content column and a scrolling control column and leaves bottomLayout
	 * null. Portrait nests everything in one scroll view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.backOnHome = true;
		UiUtils.setHomeAsUpEnabled(this, this.backOnHome);
		// The result stays cancelled unless other code sets a different one before finishing.
		setResult(RESULT_CANCELED);
		
		// These defaults match the fallbacks in loadPreferences: 7 pt items, 12 pt button, 2 dp
		// graph lines.
		this.itemTextSizePx = UiUtils.ptToPx(this, 7);
		this.buttonTextSizePx = UiUtils.ptToPx(this, 12);
		this.graphLineSizePx = UiUtils.dipToPx(this, 2.0f);
		
		this.serviceInfo = new ServiceInfo(getIntent().getLongExtra(SERVICE_INFO_KEY, 0L));
		
		this.paramTableView = new ResultListLayout(this);
		this.paramTableView.listener = this;
		
		LinearLayout buttonLayout = new LinearLayout(this);
		
		this.actionButton = new Button(this);
		this.actionButton.setOnClickListener(this);

		this.cyclicCheckBox = new CheckBox(this);
		this.cyclicCheckBox.setText("Cyclic test");
		this.cyclicCheckBox.setOnCheckedChangeListener(this);

		// The checkbox sits to the left of the action button in one row, and the row is aligned
		// right by buttonLayoutParams.
		buttonLayout.addView(this.cyclicCheckBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));

		buttonLayout.addView(this.actionButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));

		
		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		this.rootLayout = new LinearLayout(this);
		
		this.tableContainer = new LinearLayout(this);

		this.contentLayout = new LinearLayout(this);
		this.contentLayout.setOrientation(LinearLayout.VERTICAL);
		
		this.statusText = new TextView(this);
		// The single-argument setTextSize uses scaled pixels; applyColors later replaces this size
		// with buttonTextSizePx.
		this.statusText.setTextSize(25);
		this.statusText.setVisibility(View.GONE);
		this.contentLayout.addView(this.statusText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f));

		this.headerText = new TextView(this);
		this.headerText.setText(R.string.k5_params);
		this.headerText.setVisibility(View.GONE);
		
		this.liveHeaderText = new TextView(this);
		this.liveHeaderText.setText(R.string.k5_live);
		this.liveHeaderText.setVisibility(View.GONE);
		
		this.resultsHeaderText = new TextView(this);
		this.resultsHeaderText.setText(R.string.k5_results);
		this.resultsHeaderText.setVisibility(View.GONE);
		
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
		buttonLayoutParams.gravity = Gravity.RIGHT;
		
		if (!isPortrait)
		{
			this.rootLayout.setOrientation(LinearLayout.HORIZONTAL);
			this.rootLayout.setWeightSum(10.0f);
			
			LinearLayout bottomRightView = new LinearLayout(this);
			bottomRightView.setOrientation(LinearLayout.VERTICAL);
			bottomRightView.addView(this.headerText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
			bottomRightView.addView(this.paramTableView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
			bottomRightView.addView(buttonLayout, buttonLayoutParams);
			bottomRightView.addView(this.tableContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
			this.contentLayout.addView(this.resultsHeaderText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));

			this.scrollView = new ScrollView(this);
			this.scrollView.addView(bottomRightView);
			
			ScrollView contentScrollView = new ScrollView(this);
			contentScrollView.addView(this.contentLayout);
			this.rootLayout.addView(contentScrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 4.0f));
			this.rootLayout.addView(this.scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 6.0f));
		}
		else
		{
			this.rootLayout.setOrientation(LinearLayout.VERTICAL);
			this.rootLayout.setWeightSum(10.0f);
			
			LinearLayout topLayout = new LinearLayout(this);
			topLayout.setOrientation(LinearLayout.VERTICAL);
			
			this.bottomLayout = new LinearLayout(this);
			this.bottomLayout.setOrientation(LinearLayout.VERTICAL);
			
			topLayout.addView(this.headerText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
			topLayout.addView(this.paramTableView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
			bottomLayout.addView(buttonLayout, buttonLayoutParams);
			bottomLayout.addView(this.liveHeaderText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
			bottomLayout.addView(this.resultsHeaderText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
			bottomLayout.addView(this.tableContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
			bottomLayout.addView(this.contentLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
			topLayout.addView(this.bottomLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
			
			this.scrollView = new ScrollView(this);
			this.scrollView.addView(topLayout);
			NestedScrollHelper.attach(this.scrollView, true);

			this.rootLayout.addView(this.scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 6.0f));
		}
		
		// super.restoreState is called directly because the override below returns only
		// superState, while the whole RetainedState is needed here.
		RetainedState retainedState = (RetainedState)super.restoreState();
		if (retainedState != null)
		{
			this.testInterface = retainedState.testInterface;
			// The listener is swapped under the interface's lock so the runner thread's callbacks
			// go to this instance and not to the destroyed one.
			synchronized (this.testInterface)
			{
				this.testInterface.listener = this;
			}
		}
		else
		{
			this.testInterface = new K5TestInterfaceAndroidImpl(this.serviceInfo, this);
		}
		
		setTitle(this.serviceInfo.getName());
		
		setContentView(this.rootLayout);
		
		fillTable();
		this.paramTableView.setEnabled(2 == this.testInterface.getRunState());

		updateCyclicBox();
		updateButton();
		refreshViews();
		updateStatusText();
		
		final View mainContent = findViewById(android.R.id.content);
		// Registers a ViewHeightUpdater, given this activity and the content view, as a global
		// layout listener on that view.
		mainContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewHeightUpdater(this, mainContent));
	}

	/**
	 * Loads every preference (key null) before registering, so the first apply is complete and
	 * later changes arrive one key at a time.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		loadPreferences(pref, null);
		pref.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause()
	{
		// Unregistered before super.onPause so no preference callback reaches a paused activity.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Wraps the base state and the running interface in one object so that both reach the next
	 * instance.
	 */
	@Override
	public final Object saveState()
	{
		RetainedState state = new RetainedState();
		state.testInterface = this.testInterface;
		
		state.superState = super.saveState();
		
		return state;
	}
	
	/**
	 * Gives callers only the base class's part of the retained object, or null when nothing was
	 * retained.
	 */
	@Override
	public final Object restoreState()
	{
		RetainedState state = (RetainedState)super.restoreState();
		if (state == null)
		{
			return null;
		}
		
		return state.superState;
	}
	
	/**
	 * It always allows finishing, but first requests an abort: run states 4 and 5 become 6, as
	 * with the abort button.
	 */
	@Override
	public final boolean canFinish()
	{
		synchronized (this.testInterface)
		{
			if (this.testInterface.runState == 4 ||
				this.testInterface.runState == 5)
			{
				this.testInterface.runState = 6;
			}
		}
		
		// The runner holds runLock while a run executes, so the runner is told to end from
		// another thread: the UI thread must not wait for the run. The run state is switched to
		// 6 first, under the interface's own lock.
		final ResultHolder runLock = this.testInterface.runLock;
		new Thread()
		{
			@Override
			public void run()
			{
				synchronized (runLock)
				{
					// cancelled is set before notify, under the same lock, so the thread woken on
					// runLock sees the flag.
					runLock.cancelled = true;
					runLock.notify();
				}
			}
		}.start();
		return true;
	}
	
	/**
	 * The listener is cleared first, under the lock, so the runner stops calling into this
	 * activity before its views are emptied. The graph and every list that exists are then cleared
	 * of their series, items or entries.
	 */
	@Override
	public void onDestroy()
	{
		synchronized (this.testInterface)
		{
			this.testInterface.listener = null;
		}
		
		if (this.graphView != null)
		{
			this.graphView.clearSeries();
		}
		if (this.paramTableView != null)
		{
			this.paramTableView.clearItems();
		}
		if (this.liveTableView != null)
		{
			this.liveTableView.clearItems();
		}
		if (this.plainLiveTableView != null)
		{
			this.plainLiveTableView.clearItems();
		}
		if (this.errorListView != null)
		{
			this.errorListView.clearEntries();
		}
		
		super.onDestroy();
	}
}
