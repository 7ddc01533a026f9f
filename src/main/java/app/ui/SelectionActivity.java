/*
 * Shows each name from NAMES_STRING_LIST_EXTRA as a check box and edits a list of selected
 * positions taken from SELECTION_LIST_EXTRA. Check-box changes and the select/deselect-all button
 * update that list and call refreshState, which relabels the button, rewrites the summary from the
 * selected and total counts and redraws the rows. The selection survives recreation through the
 * saved state bundle. Pressing back returns it as RESULT_OK under SELECTION_LIST_EXTRA. Both
 * extras are required; if either is missing the activity finishes at once.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melnovo.R;

import java.util.ArrayList;

/**
 * activity that allows to select some items from a list packaged as
 * intent extras <code>NAMES_STRING_LIST_EXTRA</code>
 *
 */
public class SelectionActivity extends BaseReportActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Each row's view id is its position in names, which is how onCheckedChanged maps a check box
     * back to an index.
     */
    final class SelectionAdapter extends BaseAdapter {

        SelectionAdapter() {
            super();
            this.activity = SelectionActivity.this;
        }
        
        @Override
        public final int getCount() {
            return activity.names != null ? activity.names.size() : 0;
        }

        @Override
        public final Object getItem(int position) {
            // No item objects are exposed; rows read names directly.
            return null;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            CheckBox result;
            // Recycled views are cast to CheckBox, which holds because this adapter only ever
            // creates check-box rows.
            if (convertView != null) {
                result = (CheckBox) convertView;
            } else {
                result = new CheckBox(activity);
                result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            }

            // Detaching the listener before setChecked keeps a recycled row's state restore from
            // firing onCheckedChanged and changing the selection.
            result.setOnCheckedChangeListener(null);
            
            result.setText(activity.names.get(position));
            result.setChecked(activity.isChecked(position));
            result.setId(position);
            result.setOnCheckedChangeListener(activity);
            
            return result;
        }
        
        private SelectionActivity activity;
    }

    /**
     * Linear search of the selection, run once for every bound row.
     */
    private boolean isChecked(int id) {
        for (int i = 0, n = selectedIds.size(); i < n; ++i) {
            if (selectedIds.get(i).intValue() == id) {
                return true;
            }
        }
        return false;
    }

    private void refreshState() {
        // Deselect-all is offered only when the counts match, for example 3 of 3. This relies on
        // selectedIds holding no duplicate or out-of-range positions.
        toggleButton.setText(selectedIds.size() == names.size() ? R.string.button_caption_deselect_all : R.string.button_caption_select_all);
        String summaryFormat = getString(R.string.summary_label_format);
        summaryText_.setText(String.format(summaryFormat, selectedIds.size(), names.size()));
        ((SelectionAdapter) listView.getAdapter()).notifyDataSetChanged();
    }
    
    /**
     * implements interface <code>OnCheckedChangeListener</code>
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A position is added only if absent, so no duplicates arise. Unchecking removes the first
        // match. refreshState runs only when the list actually changed.
        if (isChecked) {
            int id = buttonView.getId();
            if (!isChecked(id)) {
                selectedIds.add(Integer.valueOf(id));
                refreshState();
            }
        }
        else {
            int id = buttonView.getId();
            for (int i = 0, n = selectedIds.size(); i < n; ++i) {
                if (selectedIds.get(i).intValue() == id) {
                    selectedIds.remove(i);
                    refreshState();
                    break;
                }
            }          
        }
    }

    /**
     * implements <code>OnClickListener</code>
     */
    @Override
    public void onClick(View view) {
        if (view == toggleButton) {
            // When every position is selected, a click clears them all; otherwise the selection is
            // replaced by 0..n-1 in order, for example positions 0, 1 and 2 for three names.
            if (selectedIds.size() == names.size()) {
                selectedIds.clear();
                refreshState();
            }
            else {
                selectedIds.clear();
                for (int i = 0, n = names.size(); i < n; ++i) {
                    selectedIds.add(Integer.valueOf(i));
                }
                refreshState();
            }
        }
    }

    /**
     * called when the activity is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        
        // The selection list from the intent is edited in place and later returned.
        names = intent.getStringArrayListExtra(NAMES_STRING_LIST_EXTRA);
        selectedIds = intent.getIntegerArrayListExtra(SELECTION_LIST_EXTRA);

        if (names == null || selectedIds == null) {
            finish();
            return;
        }
        
        listView = new ListView(this);
        listView.setAdapter(new SelectionAdapter());
        
        toggleButton = new Button(this);
        toggleButton.setOnClickListener(this);
        
        summaryText_ = new TextView(this);
        
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.addView(toggleButton, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayout.addView(summaryText_, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        LinearLayout primaryLayout = new LinearLayout(this);
        primaryLayout.setOrientation(LinearLayout.VERTICAL);
        primaryLayout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        primaryLayout.addView(buttonLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // refreshState needs the list, button and summary views, so it runs only after all of them
        // exist.
        refreshState();
        setContentView(primaryLayout);
    }
    
    /**
     *
     * save all appropriate state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the selection and the list's scroll state under the keys that
        // onRestoreInstanceState reads.
        outState.putIntegerArrayList("SAVED_TEMPSELARRAY", selectedIds);
        outState.putParcelable("SAVED_LIST", listView.onSaveInstanceState());
    }

    /**
     * restore saved state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Replaces the intent's selection with the saved one. This runs after onCreate, so the
        // views already exist.
        selectedIds = savedInstanceState.getIntegerArrayList("SAVED_TEMPSELARRAY");
        listView.onRestoreInstanceState(savedInstanceState.getParcelable("SAVED_LIST"));
        refreshState();
    }

    /**
     *
     * on backpressed, return the result.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives it.
        intent.putIntegerArrayListExtra(SELECTION_LIST_EXTRA, selectedIds);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    public static final String NAMES_STRING_LIST_EXTRA = "NAMES_STRING_LIST_EXTRA";
    public static final String SELECTION_LIST_EXTRA = "SELECTION_LIST_EXTRA";
    private ArrayList<String> names;
    private ArrayList<Integer> selectedIds;
    private Button toggleButton;
    private TextView summaryText_;
    private ListView listView;
}
