/*
 * Lets the user edit named presets, each a set of items chosen from a service's entry list. A
 * spinner picks the store's current preset and a list of check boxes shows every entry, where a
 * header row switches its whole category on or off. Check changes, dialog answers and a returned
 * preset name change the PresetStore and set its dirty flag, then the list adapter is notified and
 * refreshControls updates buttons and summary. The store is loaded in onCreate and saved on
 * instance-state save and on back, where the accumulated changed flag becomes the activity result.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnovo.R;

public class PresetActivity extends BaseReportActivity implements android.widget.CompoundButton.OnCheckedChangeListener {

    private ListView listView;
    PresetItemAdapter listAdapter;
    Button selectAllButton;
    private Button removeButton;
    Spinner presetSpinner;
    PresetSpinnerAdapter spinnerAdapter;
    private TextView summaryText;
    PresetStore model;
    /**
     * True once any edit was made during this activity's life, including before a recreation; kept
     * in the bundle under PRESET_WAS_CHANGED_SAVE and turned into the result code on back.
     */
    private boolean changed;

    /**
     * One row per preset showing its title; getItem returns null, so selection is tracked by
     * position only.
     */
    final class PresetSpinnerAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private PresetActivity activity;

        public PresetSpinnerAdapter(PresetActivity context) {
            this.activity = PresetActivity.this;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount() {
            return activity.model.presets.size();
        }

        @Override
        public final Object getItem(int position) {
            return null;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View reuse, ViewGroup parent) {
            TextView view;
            
            if (reuse == null) {
                view = (TextView) inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            } else {
                view = (TextView) reuse;
            }
            
            view.setText(activity.model.presets.get(position).title);
            return view;
        }

        @Override
        public final View getDropDownView(int position, View reuse, ViewGroup parent) {
            TextView view;
            
            if (reuse == null) {
                view = (TextView) inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            } else {
                view = (TextView) reuse;
            }
            
            view.setText(activity.model.presets.get(position).title);
            return view;
        }
    }

    /**
     * One CheckBox per store entry, built in code rather than inflated; header entries are styled
     * as category rows.
     */
    final class PresetItemAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private PresetActivity activity;

        public PresetItemAdapter(PresetActivity context) {
            this.activity = PresetActivity.this;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount() {
            return activity.model.entries.size();
        }

        @Override
        public final Object getItem(int position) {
            return null;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        /**
         * The listener is detached while binding so setChecked on a recycled view does not call
         * onCheckedChanged and edit the store. The view id is position + 1, which onCheckedChanged
         * turns back into the entry index.
         */
        @Override
        public final View getView(int position, View reuse, ViewGroup parent) {
            CheckBox checkBox;

            if (reuse == null) {
                checkBox = new CheckBox(parent.getContext());
                android.widget.AbsListView.LayoutParams lp = new android.widget.AbsListView.LayoutParams(
                        android.widget.AbsListView.LayoutParams.MATCH_PARENT,
                        android.widget.AbsListView.LayoutParams.WRAP_CONTENT);
                checkBox.setLayoutParams(lp);
            } else {
                checkBox = (CheckBox) reuse;
            }

            // Temporarily disconnect the listener
            checkBox.setOnCheckedChangeListener(null);

            // Get data from model
            PresetStore.PresetEntry entry = activity.model.entries.get(position);
            boolean isHeader = entry.header;
            int columnIndex = entry.columnIndex;
            
            // Name and unit come from the service by columnIndex, not by the entry id; a non-empty
            // unit is appended in brackets, as in "Speed [km/h]".
            String name = activity.model.service.getItemNameLocalized(columnIndex);
            String unit = activity.model.service.getItemUnitsLocalized(columnIndex);
            String displayText = name;
            
            if (unit.compareTo("") != 0) {
                displayText = displayText + " [" + unit + "]";
            }

            checkBox.setText(displayText);
            checkBox.setId(position + 1);
            
            // An item is checked when the current preset holds its id; a header is shaded gray,
            // bold, and checked according to isSelectable for its position.
            if (!isHeader) {
                int itemId = activity.model.entries.get(position).id;
                checkBox.setChecked(activity.model.currentContains(itemId));
                checkBox.setBackgroundColor(Color.TRANSPARENT);
                checkBox.setTypeface(null, android.graphics.Typeface.NORMAL);
            } else {
                checkBox.setBackgroundColor(Color.GRAY);
                checkBox.setTypeface(null, android.graphics.Typeface.BOLD);
                checkBox.setChecked(activity.model.isSelectable(position));
            }

            // Reconnect listener
            checkBox.setOnCheckedChangeListener(activity);
            return checkBox;
        }
    }

    /**
     * Remove is enabled only past index 0, keeping the first preset. The select-all button's label
     * and tag both follow whether the current preset is complete, and the summary formats the
     * current preset's item count against the total entry count.
     */
    final void refreshControls() {
        removeButton.setEnabled(model.currentPreset > 0);
        selectAllButton.setText(model.isCurrentComplete() ? R.string.preset_unselect_all_btn : R.string.preset_select_all_btn);
        selectAllButton.setTag(Boolean.valueOf(model.isCurrentComplete()));
        
        String summaryFormat = getString(R.string.preset_item_summary);
        Object[] args = { model.presets.get(model.currentPreset).size(), model.entries.size() };
        summaryText.setText(String.format(summaryFormat, args));
    }

    /**
     * Marks the store dirty only when the index actually changes; an index at or past the preset
     * count throws. The list is refreshed in either case.
     */
    static void selectPreset(PresetActivity activity, int index) {
        PresetStore store = activity.model;
        if (store.currentPreset != index) {
            if (index >= store.presets.size()) {
                throw new ArrayIndexOutOfBoundsException();
            }
            store.currentPreset = index;
            store.dirty = true;
        }
        activity.listAdapter.notifyDataSetChanged();
        activity.refreshControls();
    }

    /**
     * Removes the current preset, never the first. If it was the last, selection moves back one:
     * with 3 presets and current 2, the list shrinks to 2 and current becomes 1; removing index 1
     * of 3 keeps current 1, now the former third preset. The spinner adapter is notified before
     * setSelection so the spinner sees the new count.
     */
    static void removeCurrentPreset(PresetActivity activity) {
        PresetStore store = activity.model;
        // The first preset can't be removed
        if (store.currentPreset <= 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        store.presets.remove(store.currentPreset);
        if (store.currentPreset >= store.presets.size()) {
            store.currentPreset--;
        }
        store.dirty = true;
        activity.spinnerAdapter.notifyDataSetChanged();
        activity.listAdapter.notifyDataSetChanged();
        activity.presetSpinner.setSelection(activity.model.currentPreset);
        activity.refreshControls();
    }

    /**
     * Throws when removeEntry reports the id was not in the current preset.
     */
    private void removeItem(int id) {
        PresetStore.Preset target = model.presets.get(model.currentPreset);
        if (!model.removeEntry(target, id)) {
            throw new IllegalArgumentException();
        }
        listAdapter.notifyDataSetChanged();
        refreshControls();
    }

    /**
     * Replaces the current preset's content with a copy of every entry in the list, header entries
     * included, and always marks the store dirty.
     */
    static void selectAllItems(PresetActivity activity) {
        PresetStore store = activity.model;
        PresetStore.Preset preset = store.presets.get(store.currentPreset);
        preset.clear();
        for (int i = 0; i < store.entries.size(); i++) {
            store.addCopy(preset, store.entries.get(i));
        }
        store.dirty = true;
        activity.listAdapter.notifyDataSetChanged();
        activity.refreshControls();
    }

    /**
     * Marks dirty only when the preset had items, but refreshes the list and controls either way.
     */
    static void clearAllItems(PresetActivity activity) {
        PresetStore store = activity.model;
        PresetStore.Preset preset = store.presets.get(store.currentPreset);
        if (preset.size() > 0) {
            preset.clear();
            store.dirty = true;
        }
        activity.listAdapter.notifyDataSetChanged();
        activity.refreshControls();
    }

    /**
     * Maps the box back to its entry through id - 1. A header rebuilds its category in the current
     * preset: it removes every item up to the next header, then adds them all back if checked, so
     * a category ends up all in or all out. For an item, checking copies the stored entry into the
     * preset and throws if the id is unknown or already present; unchecking goes through
     * removeItem.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int index = buttonView.getId() - 1;
        
        if (model.entries.get(index).header) {
            // Logic for Header Item (Select All in category)
            if (model.entries.get(index).header) {
                PresetStore.Preset preset = model.presets.get(model.currentPreset);
                
                // Clear previous items in this category
                for (int i = index + 1; i < model.entries.size(); i++) {
                    PresetStore.PresetEntry item = model.entries.get(i);
                    if (item.header) break;
                    model.removeEntry(preset, item.id);
                }
                
                // Add all items if checked
                if (isChecked) {
                    for (int i = index + 1; i < model.entries.size(); i++) {
                        PresetStore.PresetEntry item = model.entries.get(i);
                        if (item.header) break;
                        model.addCopy(preset, item);
                    }
                }
                
                model.dirty = true;
            }
            listAdapter.notifyDataSetChanged();
            refreshControls();
        } else {
            // Logic for Individual Item
            int itemId = model.entries.get(index).id;
            if (isChecked) {
                PresetStore.PresetEntry original = model.findEntry(itemId);
                PresetStore.Preset target = model.presets.get(model.currentPreset);
                if (original == null || PresetStore.containsEntry(target, itemId)) {
                    throw new IllegalArgumentException();
                }
                model.addCopy(target, original);
                model.dirty = true;
                listAdapter.notifyDataSetChanged();
                refreshControls();
            } else {
                removeItem(itemId);
            }
        }
    }

    /**
     * Dialog 0 confirms removal: Yes goes to ConfirmClickListener2, No does nothing. Dialog 1 is
     * shown on back while the current preset is empty: OK has no listener and just closes the
     * dialog, leaving the user on this screen, while Cancel goes to CancelClickListener. Any other
     * id gives null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;
        
        switch (id) {
            case 0: // Delete Confirmation
                builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.preset_remove_dialog)
                        .setCancelable(false)
                        .setPositiveButton(R.string.dialog_yes_btn, new ConfirmClickListener2(this))
                        .setNegativeButton(R.string.dialog_no_btn, new NoOpClickListener(this));
                dialog = builder.create();
                break;
            case 1: // Exit Confirmation (current preset is empty)
                builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.preset_exit_dialog)
                        .setCancelable(false)
                        .setPositiveButton(R.string.dialog_ok_btn, null)
                        .setNegativeButton(R.string.dialog_cancel_btn, new CancelClickListener(this));
                dialog = builder.create();
                break;
        }
        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        UiUtils.setHomeAsUpEnabled(this, true);
        
        // Defaults to 0 when the intent carries no pointer.
        long servicePointer = getIntent().getLongExtra("SERVICE_INFO_POINTER", 0L);
        
        if (savedInstanceState != null) {
            this.changed = savedInstanceState.getBoolean("PRESET_WAS_CHANGED_SAVE", false);
        } else {
            this.changed = false;
        }

        // The store is built and loaded before the views, since the adapters and refreshControls
        // read it.
        this.model = new PresetStore(servicePointer, getText(R.string.preset_no_preset).toString());
        model.load(this);

        setContentView(R.layout.preset_editor_view);

        String subtitle = model.service.getPresetEditorTitleHint();
        if (subtitle != null) {
            setTitle(getTitle() + " (" + subtitle + ")");
        }

        presetSpinner = (Spinner) findViewById(R.id.preset_spinner);
        spinnerAdapter = new PresetSpinnerAdapter(this);
        presetSpinner.setAdapter(spinnerAdapter);
        presetSpinner.setSelection(model.currentPreset);
        presetSpinner.setOnItemSelectedListener(new PresetSelectedListener(this));

        listView = (ListView) findViewById(R.id.item_list);
        listAdapter = new PresetItemAdapter(this);
        listView.setAdapter(listAdapter);

        findViewById(R.id.new_preset_btn).setOnClickListener(new PresetNameClickListener(this, this));

        removeButton = (Button) findViewById(R.id.remove_preset_btn);
        removeButton.setOnClickListener(new RemoveClickListener(this));

        selectAllButton = (Button) findViewById(R.id.expand_collapse_btn);
        // Starts as false; the refreshControls call at the end replaces it with the real
        // completeness.
        selectAllButton.setTag(Boolean.valueOf(false));
        selectAllButton.setOnClickListener(new ExpandClickListener(this));

        summaryText = (TextView) findViewById(R.id.item_summary);

        // The hint view is optional in the layout, and is hidden when the service recommends no
        // positive maximum.
        TextView maxItemsText = (TextView) findViewById(R.id.max_items_info);
        if (maxItemsText != null) {
            int max = model.service.getRecomendedNumberOfItemsPerPreset();
            if (max > 0) {
                maxItemsText.setText(getResources().getString(R.string.preset_max_items_hint, max));
                maxItemsText.setVisibility(View.VISIBLE);
            } else {
                maxItemsText.setVisibility(View.GONE);
            }
        }

        refreshControls();
    }

    /**
     * Folds the dirty flag into changed and saves the store, so edits persist across recreation
     * and the flag survives in the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.changed |= model.dirty;
        model.save(this);
        outState.putBoolean("PRESET_WAS_CHANGED_SAVE", this.changed);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Leaving with an empty current preset opens dialog 1 instead. Otherwise the store is saved
     * and the result is RESULT_OK if anything changed during the activity's life,
     * RESULT_FIRST_USER if not.
     */
    @Override
    public void onBackPressed() {
        // Ask before leaving while the current preset has no items
        if (model.presets.get(model.currentPreset).size() == 0) {
            showDialog(1);
        } else {
            this.changed |= model.dirty;
            model.save(this);
            setResult(this.changed ? RESULT_OK : RESULT_FIRST_USER);
            super.onBackPressed();
        }
    }

    /**
     * Request 100 with RESULT_OK carries a new preset name; the preset is appended, made current,
     * and the spinner moved to it. Other results are only passed on to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100 && resultCode == RESULT_OK) {
            String newPresetName = data.getStringExtra("preset_name");
            model.dirty = true;
            model.presets.add(model.new Preset(newPresetName));
            
            if (model.currentPreset != model.presets.size() - 1) {
                model.dirty = true;
                model.currentPreset = model.presets.size() - 1;
            }
            
            spinnerAdapter.notifyDataSetChanged();
            listAdapter.notifyDataSetChanged();
            presetSpinner.setSelection(model.currentPreset);
            refreshControls();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
