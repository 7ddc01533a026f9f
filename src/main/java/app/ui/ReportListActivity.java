/*
 * Lists the records of the current report as checkable rows and drives a toolbar to open, create,
 * change or delete reports. refreshReportItems copies records from the static Report into
 * reportItems, and ReportAdapter binds them into rows. A row's check change goes back to Report
 * through the view id. Deleting runs through a confirm dialog whose Yes button calls
 * deleteReports(false). Row styling comes from shared preferences. Preference and report listeners
 * are registered in onResume and removed in onPause.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melnovo.R;
import com.melnovo.report.Report;

import java.util.ArrayList;

public class ReportListActivity extends BaseReportActivity implements
    AdapterView.OnItemClickListener,
    ToolbarHelper.ToolbarCallback,
    CheckableFileRow.RowCheckListener,
    Report.UpdateListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    private ReportAdapter adapter;
    private TextView emptyView;
    private ListView listView;
    private ToolbarHelper menuPanel;

    /**
     * Holds the result of the last delete; onPrepareDialog turns it into the error dialog's text.
     */
    private int errorCode;

    private ArrayList<Report.FileInfo> reportItems = new ArrayList<Report.FileInfo>();

    // style
    private int menuBackgroundColor = Color.rgb(233, 233, 233);
    /**
     * Starts equal to the menu background, because that field is initialised first; the item
     * background preference can replace it later.
     */
    private int itemBackgroundColor = menuBackgroundColor;
    private int itemTextColor = Color.DKGRAY;
    private int highlightColor = Color.rgb(0, 38, 154);
    private int dividerColor = Color.DKGRAY;
    /**
     * Never loaded from preferences; applyPreferences uses it as the text colour for pressed and
     * focused rows.
     */
    private int itemColor = Color.rgb(233, 233, 233);
    /**
     * Null until applyPreferences first runs; getView skips all row colouring while it is null.
     */
    private ColorStateList textColors;
    /**
     * Held in pixels, converted from points by UiUtils.ptToPx.
     */
    private float textSize;


    final class ReportAdapter extends BaseAdapter {

        public final int getCount() {
            return ReportListActivity.this.reportItems.size();
        }

        public final Object getItem(int index) {
            return ReportListActivity.this.reportItems.get(index);
        }

        public final long getItemId(int index) {
            return index;
        }

        public final View getView(int index, View view, ViewGroup parent) {
            CheckableFileRow itemView = (CheckableFileRow)view;

            // Recycled views are reused as they are, so every row must be a CheckableFileRow.
            if (itemView == null) {
                itemView = new CheckableFileRow(ReportListActivity.this);
            }


            Report.FileInfo fileInfo = ReportListActivity.this.reportItems.get(index);

            if (ReportListActivity.this.textColors != null) {
                itemView.setTextColors(ReportListActivity.this.textColors);

                StateListDrawable states = new StateListDrawable();

                // StateListDrawable picks the first state set that matches, so enabled rows that
                // are pressed or focused get the highlight. The empty set, added last, catches
                // every other state, including disabled rows.
                states.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed },
                    new ColorDrawable(highlightColor));

                states.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused },
                    new ColorDrawable(highlightColor));

                states.addState(new int[] { android.R.attr.state_enabled },
                    new ColorDrawable(itemBackgroundColor));

                states.addState(new int[] { },
                    new ColorDrawable(itemBackgroundColor));

                itemView.setBackgroundDrawable(states);
            }

            itemView.setTextSizePx(ReportListActivity.this.textSize);

            String dateString = Report.formatFileTime(ReportListActivity.this, fileInfo.createTime);

            // The view id carries the record index; onItemCheckedChanged reads it back with getId().
            itemView.setId(fileInfo.recordIndex);
            // The second line is the date followed by two spaces and the description; for example,
            // description "x" gives the date then "  x".
            itemView.setFileInfo(ReportListActivity.this, fileInfo.title, dateString + String.format("  %s", fileInfo.description), false);
            itemView.setCheckable(true);
            // The checked state is taken from Report's selection, not from the recycled view, so a
            // reused row carries no stale check.
            itemView.setChecked(Report.isSelected(fileInfo.recordIndex), false);
            itemView.setOnCheckedChangeListener(ReportListActivity.this);

            return itemView;
        }
    }


    /**
     * With confirm true, this only shows the confirm dialog, whose Yes button calls back with
     * false. With false, it deletes the selected records, or the whole report when none are
     * selected. It then reloads the list, title and toolbar, even after a failure.
     */
    final void deleteReports(boolean confirm) {
        if (confirm) {
            // confirm delete dialog, built afresh so that its text follows the selection
            removeDialog(983042);
            showDialog(983042);
            return;
        }

        if (Report.getSelectedCount() > 0) {
            this.errorCode = Report.deleteSelectedRecords();
        }
        else {
            this.errorCode = Report.deleteReport();
        }

        // fail
        if (!ReportUtils.isValidId(this.errorCode)) {
            // error dialog, built afresh so that its text follows the error
            removeDialog(983041);
            showDialog(983041);
        }

        // Runs after a failed delete too, so the list shows whatever records remain.
        refreshReportItems();
        setTitle(Report.getReportPath());

        updateButtons();
    }

    /**
     * Create is enabled when no report exists or its status is 0; change and delete need an
     * existing report. Items the toolbar layout lacks are skipped by the null checks.
     */
    final void updateButtons() {
        boolean hasReport = Report.hasReport();
        boolean opened = Report.getStatus() == 0;

        ToolbarHelper helper = this.menuPanel;

        boolean enabled;

        enabled = !hasReport || opened;

        View view = helper.container.findViewById(R.id.item_create);
        if (view != null) { view.setEnabled(enabled); }

        enabled = hasReport;
        view = helper.container.findViewById(R.id.item_change);
        if (view != null) { view.setEnabled(enabled); }

        enabled = hasReport;
        view = helper.container.findViewById(R.id.item_delete);
        if (view != null) { view.setEnabled(enabled); }
    }

    /**
     * Clearing first means that for any status other than 0 the list stays empty, so the empty
     * view and its message show.
     */
    final void refreshReportItems() {
        this.reportItems.clear();

        int resourceId;
        if (!Report.hasReport()) {
            resourceId = R.string.message_report_file_not_created;
        }
        else {
            int status = Report.getStatus();

            // status 0: records can be listed, 1: storage not mounted, 2: file gone
            if (status == 0) {
                // listRecords adds rows and returns a count or an error id. An invalid id selects
                // its error text; otherwise the empty message is set, which the ListView shows
                // only when no rows were added, for example a count of 0.
                int count = Report.listRecords(this.reportItems);
                if (!ReportUtils.isValidId(count)) {
                    resourceId = ReportUtils.getResourceId(count);
                }
                else {
                    resourceId = R.string.message_report_empty;
                }
            }
            else if (status == 1) {
                resourceId = R.string.message_report_locked;
            }
            else if (status == 2) {
                resourceId = R.string.message_report_has_been_closed;
            }
            else {
                resourceId = R.string.message_report_empty;
            }
        }

        this.emptyView.setText(resourceId);

        // The adapter reads reportItems directly, so it must be told that the list changed.
        this.adapter.notifyDataSetChanged();
    }

    /**
     * A null key reloads every setting, as onResume does; a named key reloads only that setting.
     * The text colour list and the list view styling are rebuilt on every call.
     */
    private void applyPreferences(SharedPreferences preferences, String key) {
        boolean sizeChanged = (key == null || "PREFERENCE_KEY_REPORT_ITEM_TEXT_SIZE_PT".equals(key));

        if (sizeChanged) {
            float textSizePt = 5.0f;

            // A value stored under another type makes getFloat throw ClassCastException, and the 5
            // pt default then stays.
            try {
                textSizePt = preferences.getFloat(
                    "PREFERENCE_KEY_REPORT_ITEM_TEXT_SIZE_PT", textSizePt);
            }
            catch (ClassCastException e) {
            }

            this.textSize = UiUtils.ptToPx(this, textSizePt);
        }


        if (key == null || "PREFERENCE_KEY_MENU_BK_COLOR".equals(key)) {
            // Each colour read uses the current value as its default, so a missing key keeps the
            // last applied colour.
            menuBackgroundColor = preferences.getInt(
                "PREFERENCE_KEY_MENU_BK_COLOR", menuBackgroundColor);
        }

        if (key == null || "PREFERENCE_KEY_MENU_ITEM_TEXT_COLOR".equals(key)) {
            itemTextColor = preferences.getInt(
                "PREFERENCE_KEY_MENU_ITEM_TEXT_COLOR", itemTextColor);
        }

        if (key == null || "PREFERENCE_KEY_MENU_ITEM_BK_COLOR".equals(key)) {
            itemBackgroundColor = preferences.getInt(
                "PREFERENCE_KEY_MENU_ITEM_BK_COLOR", itemBackgroundColor);
        }

        if (key == null || "PREFERENCE_KEY_MENU_ITEM_HIGHLIGHT_COLOR".equals(key)) {
            highlightColor = preferences.getInt(
                "PREFERENCE_KEY_MENU_ITEM_HIGHLIGHT_COLOR", highlightColor);
        }

        if (key == null || "PREFERENCE_KEY_MENU_DIVIDER_COLOR".equals(key)) {
            dividerColor = preferences.getInt(
                "PREFERENCE_KEY_MENU_DIVIDER_COLOR", dividerColor);
        }


        // Pressed or focused enabled rows use the fixed itemColor for text; all other rows use the
        // preference text colour, with the empty set last as the catch-all.
        this.textColors = new ColorStateList(
            new int[][] {
                { android.R.attr.state_enabled, android.R.attr.state_pressed },
                { android.R.attr.state_enabled, android.R.attr.state_focused },
                { android.R.attr.state_enabled },
                new int[] { },
            },

            new int[] { itemColor, itemColor, itemTextColor, itemTextColor }
        );

        if (emptyView != null) {
            emptyView.setBackgroundColor(menuBackgroundColor);
            emptyView.setTextColor(itemTextColor);
        }

        if (listView != null) {
              listView.setBackgroundColor(menuBackgroundColor);
              listView.setDivider(new ColorDrawable(dividerColor));
              listView.setDividerHeight(1);

              // invalidateViews makes getView rebind the visible rows, so they pick up the new
              // colours and size.
              listView.invalidateViews();
        }
    }

    // overrides

    @Override
    protected Dialog onCreateDialog(int id) {
        // error dialog
        if (id == 983041) {
            // Both dialogs are built with an empty message; onPrepareDialog writes the real text
            // before each showing.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.caption_error);
            builder.setMessage("");
            return builder.create();
        }
        // confirm delete dialog
        else if (id == 983042) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.caption_warning);
            builder.setMessage("");

            // No has no listener and only dismisses; Yes reaches deleteReports(false) through
            // RefreshOnConfirmListener.
            builder.setNegativeButton(R.string.button_no, null);
            builder.setPositiveButton(R.string.button_yes,
                new RefreshOnConfirmListener(this));

            return builder.create();
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The error text is derived from errorCode, which deleteReports sets before showing this
        // dialog.
        if (id == 983041) {
            ((AlertDialog)dialog).setMessage(ReportUtils.getStringForId(this, errorCode));
        }
        else if (id == 983042) {
            String message;

            // The count is read at showing time; for example, 3 selected rows give the
            // selected-files message with 3.
            if (Report.getSelectedCount() > 0) {
                message = getString(R.string.message_report_confirm_delete_selected_files,
                    Report.getSelectedCount());
            }
            else {
                message = getString(R.string.message_report_confirm_delete_file);
            }

            ((AlertDialog)dialog).setMessage(message);
        }
        else {
            super.onPrepareDialog(id, dialog);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 100 answers the file browser opened from item_open. On OK the returned path
        // becomes the report path, and this branch returns without calling super.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                Report.setReportPath(data.getStringExtra("EXTRA_SELECTED_FILE_PATH"));

                refreshReportItems();
                setTitle(Report.getReportPath());

                updateButtons();
            }

            return;
        }
        else if (requestCode == 101) {
            // Request 101 answers the editor started to create a report; on OK only the list,
            // title and toolbar are reloaded, and data is not read.
            if (resultCode == RESULT_OK) {
                refreshReportItems();
                setTitle(Report.getReportPath());

                updateButtons();
            }
        }

        // Request 101 and unknown request codes reach super.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // callbacks

    public final void onViewClicked(int id) {
        switch (id) {
          case R.id.item_open:

            Intent openIntent = new Intent(this, FileBrowserActivity.class);

            // The browser opens at the report directory, shows only sm2 files and answers with
            // request code 100.
            openIntent.putExtra("EXTRA_INITIAL_DIRECTORY", Report.getReportDirectory());

            String[] extensions = { "sm2" };
            openIntent.putExtra("EXTRA_EXTENSION_FILTER", extensions);

            startActivityForResult(openIntent, 100);

            break;

          case R.id.item_create:
            Intent createIntent = new Intent(this, ReportEditorActivity.class);

            createIntent.putExtra("EXTRA_CREATE_NEW", true);

            startActivityForResult(createIntent, 101);

            break;

          case R.id.item_change:

            // Passes null as the report path, then reloads the list, title and toolbar from
            // whatever state Report then reports.
            Report.setReportPath(null);

            refreshReportItems();
            setTitle(Report.getReportPath());

            updateButtons();

            break;

          case R.id.item_delete:
            // true asks for confirmation before anything is deleted.
            deleteReports(true);
            break;

          default:
            break;
        }
    }

    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ids equal positions, so position indexes reportItems directly, and the record index, not
        // the position, goes to openRecord.
        if (parent == this.listView) {
            Report.openRecord(this, reportItems.get(position).recordIndex);
        }
    }

    public final void onItemCheckedChanged(CheckableFileRow view, boolean checked) {
        // The view id is the record index set in getView, so the selection is keyed by record
        // rather than by row position.
        Report.setSelected(view.getId(), checked);
    }

    final void onReportsUpdated() {
        setTitle(Report.getReportPath());
    }

    public final void onUpdate() {
        // runOnUiThread lets the view updates run on the UI thread whatever thread calls onUpdate.
        runOnUiThread(new ReportUpdateTask(this));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        applyPreferences(pref, key);
    }

    // life-cycle

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (Up) button behaves like Back.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiUtils.setHomeAsUpEnabled(this, true);

        // Uses the same 5 pt default as applyPreferences until onResume loads the preferences.
        this.textSize = UiUtils.ptToPx(this, 5.0f);

        // List
        this.adapter = new ReportAdapter();

        this.emptyView = new TextView(this);

        this.emptyView.setGravity(Gravity.CENTER);
        this.emptyView.setBackgroundColor(Color.TRANSPARENT);

        this.listView = new ListView(this);
        // A transparent selector lets each row's own state drawable show the press highlight.
        this.listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(this);
        this.listView.setEmptyView(emptyView);

        this.menuPanel = new ToolbarHelper(this, R.layout.toolpanel);

        // callback and showHeader must be set before build.
        this.menuPanel.callback = this;
        this.menuPanel.showHeader = false;
        this.menuPanel.build();

        LinearLayout linearLayout = new LinearLayout(this);

        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // The list and the empty view share the weight-1 space, and ListView shows only one of
        // them; the toolbar takes its natural height at the bottom.
        linearLayout.addView(this.listView,
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

        linearLayout.addView(this.emptyView,
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

        linearLayout.addView(this.menuPanel.container,
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

        this.setContentView(linearLayout);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // All preferences are applied before listening for changes, and before the list is rebuilt
        // with them.
        applyPreferences(pref, null);
        pref.registerOnSharedPreferenceChangeListener(this);

        refreshReportItems();

        updateButtons();

        setTitle(Report.getReportPath());

        // Registered last, after the first refresh; onPause removes it.
        Report.addUpdateListener(this);
    }

    @Override
    protected void onPause() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.unregisterOnSharedPreferenceChangeListener(this);

        // Pairs with Report.addUpdateListener in onResume, as the listener unregistering pairs with
        // registering.
        Report.removeUpdateListener(this);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
