/*
 * Shows live data items as a grid of LiveGraphView cells, drawn either as bars or as stacked
 * graphs. Every setter stores its value, ORs a bit into pendingChanges and calls applyChanges. For
 * layout bits, applyChanges recomputes the column count and row heights; for any bit, it rebinds
 * each shown cell through bindBar. While batchDepth is above zero the bits only accumulate, and
 * endBatch applies them together. LiveDataAdapter binds cells that scroll into view through the
 * same bindBar, so they pick up the current settings. Bar mode and graph mode each keep their own
 * GridView scroll state; it is swapped on a mode change and carried through SavedState.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

public final class LiveDataGridView extends GridView implements View.OnTouchListener
{
    /**
     * While this is above zero, applyChanges returns at once and leaves pendingChanges set.
     * endBatch lowers it and, at zero, applies every bit gathered, so three colour setters inside
     * one batch cause a single rebind.
     */
    int batchDepth;
    /**
     * Parcelled in a fixed order: the mode flag, then the bar state, then the graph state. The
     * parcel constructor must read in the same order that writeToParcel writes.
     */
    static final class SavedState implements Parcelable
    {
        Parcelable barModeState;
        Parcelable graphModeState;
        boolean graphMode;
        
        SavedState()
        {
        }
        
        private SavedState(final Parcel in) {
            // The flag travels as a one-element boolean array, so the read side passes an array of
            // that same length.
            final boolean[] flags = new boolean[1];
            in.readBooleanArray(flags);
            graphMode = flags[0];
            barModeState = in.readParcelable(null);
            graphModeState = in.readParcelable(null);
        }

        
        @Override
        public final int describeContents() {
            return 0;
        }
        
        @Override
        public final void writeToParcel(final Parcel dest, final int flags) {
            dest.writeBooleanArray(new boolean[] { this.graphMode });
            dest.writeParcelable(barModeState, flags);
            dest.writeParcelable(graphModeState, flags);
        }

        /**
         * Rebuilds a SavedState from a parcel through the private parcel constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new SavedState.ItemCreator();
        
        static class ItemCreator implements Parcelable.Creator<SavedState>
        {
            @Override
            public SavedState createFromParcel(final Parcel in) {
                return new SavedState(in);
            }
            
            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        }
    }
    
    /**
     * The cell count follows the outer grid's liveDataItems and is zero when that is null. getItem
     * returns null and ids are positions, so a cell gets its data only through bindBar.
     */
    final class LiveDataAdapter extends BaseAdapter
    {
        private LiveDataGridView grid;
        
        public LiveDataAdapter() {
            super();
            grid = LiveDataGridView.this;
        }
        
        @Override
        public final int getCount() {
            return (grid.liveDataItems == null) ? 0 : grid.liveDataItems.length;
        }
        
        @Override
        public final Object getItem(final int position) {
            return null;
        }
        
        @Override
        public final long getItemId(final int position) {
            return position;
        }
        
        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            LiveGraphView item;
            // New cells fill the parent's width and wrap their content height.
            if (convertView == null) {
                item = new LiveGraphView(parent.getContext());
                item.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            }
            else {
                // A recycled cell is reused as it is, and bindBar then overwrites every setting it
                // covers, so none of those settings carry over from the cell's previous position.
                item = (LiveGraphView)convertView;
            }
            grid.bindBar(item, position);
            return item;
        }
    }
    
    /**
     * Callbacks with empty bodies, so a subclass overrides only the ones it needs. onModeChanged
     * runs after a mode switch has finished, and onMsPerDivChanged runs after an accepted
     * time-base change.
     */
    public static class ChangeListener
    {
        public void onModeChanged()
        {
        }
        
        public void onMsPerDivChanged()
        {
        }
        
        public void onReset()
        {
        }
    }
    
    /**
     * Time per graph division in milliseconds. msPerDivIndex selects one of these eight values, so
     * valid indexes are 0 to 7; the default index 4 selects 1000.
     */
    private static final int[] msPerDivValues = { 50, 100, 200, 500, 1000, 2000, 5000, 10000 };
    /**
     * Applied only in the constructor, where the following applyChanges call at once replaces it
     * with barWindowBkColor.
     */
    private static int defaultBackground = Color.LTGRAY;
    /**
     * Each flag is a separate bit. Bits in ALL_GRIDSIZES_CHANGED make applyChanges recompute the
     * layout; every bit makes it rebind the shown children.
     */
    private static final int LINE_SIZE_CHANGED = 64;
    private static final int MS_PER_DIV_CHANGED = 1024;
    private static final int NUM_BAR_COLS_CHANGED = 4;
    private static final int NUM_GRAPH_COLS_CHANGED = 8;
    private static final int NUM_GRAPH_ROWS_CHANGED = 16;
    private static final int TEXT_SIZE_CHANGED = 1;
    private static final int ITEMS_CHANGED = 128;
    private static final int ALL_GRIDVIEWS_CHANGED = 256;
    private static final int CHILDREN_CHANGED = 512;
    private static final int BAR_DISPLAY_OPTION_CHANGED = 2;
    private static final int EVERYTHING_ELSE_CHANGED = 32;
    // Changes that require the column count and row heights to be recomputed
    private static final int ALL_GRIDSIZES_CHANGED = NUM_BAR_COLS_CHANGED | NUM_GRAPH_COLS_CHANGED | NUM_GRAPH_ROWS_CHANGED | ITEMS_CHANGED | ALL_GRIDVIEWS_CHANGED | CHILDREN_CHANGED;
    /**
     * Null means there are no items, and the adapter then reports zero cells.
     */
    private ParameterFormatter[] liveDataItems;
    /**
     * numBarCols, numGraphRows and numGraphCols are the requested sizes. The effective fields hold
     * what the current item count allows, as computed by updateBarCols and updateGraphRows.
     */
    int numBarCols;
    private int effectiveBarCols;
    int numGraphRows;
    int numGraphCols;
    private int effectiveGraphCols;
    private int effectiveGraphRows;
    /**
     * Pixel heights handed to graph cells: lastGraphHeight goes to the last row and graphHeight to
     * every other row.
     */
    private int graphHeight;
    private int lastGraphHeight;
    boolean graphMode;
    private int spacing;
    int msPerDivIndex;
    private float barTextSize;
    int barNameAndScaleBkColor;
    int barNameTextColor;
    int barScaleTextColor;
    int barValueBkColor;
    int barValueTextColor;
    int barUnitsTextColor;
    int graphSurfaceBkColor;
    int graphScaleTextColor;
    int graphScaleBkColor;
    int graphGridColor;
    int graphSubGridColor;
    int graphNameValueUnitsTextColor;
    int graphLineColor;
    private int graphLineSize;
    boolean graphScaleTransparent;
    int barWindowBkColor;
    int graphWindowBkColor;
    int barDividerColor;
    int graphDividerColor;
    int barProgressColor;
    private GestureDetector gestureDetector;
    ChangeListener listener;
    /**
     * Each mode's GridView state, saved when that mode is left and restored when it is entered
     * again.
     */
    private Parcelable graphModeState;
    private Parcelable barModeState;
    /**
     * Bitmask of the change flags not yet applied; applyChanges clears it once it has run outside
     * a batch.
     */
    int pendingChanges;
    
    public LiveDataGridView(final Context context) {
        this(context, null);
    }
    
    public LiveDataGridView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public LiveDataGridView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs);
        graphSurfaceBkColor = Color.rgb(0, 0, 94);
        graphScaleTextColor = Color.WHITE;
        graphScaleBkColor = Color.DKGRAY;
        graphGridColor = Color.rgb(70, 70, 70);
        graphSubGridColor = Color.rgb(50, 50, 50);
        graphNameValueUnitsTextColor = Color.rgb(230, 230, 230);
        graphLineColor = Color.GREEN;
        graphLineSize = 1;
        graphScaleTransparent = false;
        barWindowBkColor = Color.DKGRAY;
        graphWindowBkColor = Color.DKGRAY;
        barDividerColor = Color.DKGRAY;
        graphDividerColor = Color.DKGRAY;
        barProgressColor = Color.GREEN;
        this.liveDataItems = null;
        numBarCols = 1;
        effectiveBarCols = 1;
        numGraphRows = 2;
        numGraphCols = 1;
        effectiveGraphCols = 1;
        effectiveGraphRows = 2;
        graphHeight = 100;
        lastGraphHeight = 100;
        graphMode = false;
        spacing = 1;
        msPerDivIndex = 4;
        barTextSize = 32.0f;
        barNameAndScaleBkColor = Color.WHITE;
        barNameTextColor = Color.DKGRAY;
        barScaleTextColor = Color.rgb(70, 70, 70);
        barValueBkColor = Color.BLACK;
        barValueTextColor = Color.GREEN;
        barUnitsTextColor = Color.rgb(0, 192, 0);
        // The gesture listener receives this grid. Gestures reach it from touches on the grid
        // itself and, through onTouch, from touches on each cell.
        gestureDetector = new GestureDetector(this.getContext(), new GraphGestureListener(this));
        this.setBackgroundColor(LiveDataGridView.defaultBackground);
        this.setVerticalSpacing(this.spacing);
        this.setHorizontalSpacing(this.spacing);
        this.setPadding(0, 0, 0, 0);
        this.setCacheColorHint(Color.BLACK);
        this.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Both slots start with the state of the empty grid, so entering either mode for the first
        // time still has a state to restore.
        this.graphModeState = super.onSaveInstanceState();
        this.barModeState = super.onSaveInstanceState();
        // The 32 assigned above is replaced here by 10 points converted to pixels.
        this.barTextSize = UiUtils.ptToPx(context, 10.0f);
        this.setAdapter(new LiveDataAdapter());
        // Every flag is marked, so the first applyChanges computes the layout, sets the bar window
        // background and binds any children.
        this.pendingChanges |= TEXT_SIZE_CHANGED | BAR_DISPLAY_OPTION_CHANGED | NUM_BAR_COLS_CHANGED | NUM_GRAPH_COLS_CHANGED | NUM_GRAPH_ROWS_CHANGED | EVERYTHING_ELSE_CHANGED | LINE_SIZE_CHANGED | ITEMS_CHANGED | ALL_GRIDVIEWS_CHANGED | CHILDREN_CHANGED;
        this.applyChanges();
    }
    
    /**
     * Bar mode uses the requested column count capped at the item count. For example, 3 items with
     * numBarCols 4 give 3 columns, and no items give 0 columns.
     */
    private void updateBarCols() {
        final int length = (this.liveDataItems == null) ? 0 : this.liveDataItems.length;
        if (length < this.numBarCols) {
            this.effectiveBarCols = length;
        }
        else {
            this.effectiveBarCols = this.numBarCols;
        }
    }
    
    /**
     * Graph mode computes the grid size and then splits the view height into row heights. With no
     * more items than numGraphCols, a single column holds one row per item. Otherwise the rows are
     * capped at the number the items fill.
     */
    private void updateGraphRows() {
        this.effectiveGraphCols = this.numGraphCols;
        this.effectiveGraphRows = this.numGraphRows;
        int length = (this.liveDataItems == null) ? 0 : this.liveDataItems.length;
        if (length <= 0) {
            length = 1;
        }
        // For example, 2 items with numGraphCols 3 give 1 column and 2 rows, whatever numGraphRows
        // is. An empty or null list counts as one item here.
        if (length <= this.effectiveGraphCols) {
            this.effectiveGraphCols = 1;
            this.effectiveGraphRows = length;
        }
        else {
            // This is a ceiling division. For 5 items in 2 columns it gives (2-1+5)/2 = 3, so
            // numGraphRows 4 is cut down to 3 rows.
            final int filledRows = (this.effectiveGraphCols - 1 + length) / this.effectiveGraphCols;
            if (this.effectiveGraphRows > filledRows) {
                this.effectiveGraphRows = filledRows;
            }
        }
        // This is the height left after the gaps between rows. For a 400-pixel view with spacing 1
        // and 3 rows it is 398, giving graphHeight 132 and lastGraphHeight 134.
        final int height = this.getHeight() - this.spacing * (this.effectiveGraphRows - 1);
        // Until the view has a positive height, the previous row heights are kept.
        if (height > 0) {
            this.graphHeight = height / this.effectiveGraphRows;
            // The last row takes the pixels left over by the integer division
            final int extra = height - this.graphHeight * this.effectiveGraphRows;
            this.lastGraphHeight = this.graphHeight + extra;
        }
    }
    
    @Override
    public final void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // CHILDREN_CHANGED belongs to ALL_GRIDSIZES_CHANGED, so a resize recomputes the row
        // heights from the new height and rebinds the cells.
        this.pendingChanges |= LiveDataGridView.CHILDREN_CHANGED;
        this.applyChanges();
    }
    
    @Override
    public final Parcelable onSaveInstanceState() {
        // Only the current mode's slot is refreshed here. The other slot still holds what was
        // saved when that mode was last left.
        final Parcelable state = super.onSaveInstanceState();
        if (this.graphMode) {
            this.graphModeState = state;
        }
        else {
            this.barModeState = state;
        }
        final SavedState savedState = new SavedState();
        savedState.barModeState = this.barModeState;
        savedState.graphModeState = this.graphModeState;
        savedState.graphMode = this.graphMode;
        return savedState;
    }
    
    @Override
    public final void onRestoreInstanceState(final Parcelable state) {
        // The cast requires a state produced by onSaveInstanceState.
        final SavedState savedState = (SavedState)state;
        this.barModeState = savedState.barModeState;
        this.graphModeState = savedState.graphModeState;
        this.graphMode = savedState.graphMode;
        // The layout for the restored mode is applied first, so the GridView state is restored
        // onto the matching column count.
        this.pendingChanges |= LiveDataGridView.ALL_GRIDVIEWS_CHANGED;
        this.applyChanges();
        if (this.graphMode) {
            super.onRestoreInstanceState(this.graphModeState);
        }
        else {
            super.onRestoreInstanceState(this.barModeState);
        }
    }
    
    @Override
    public final boolean onTouchEvent(final MotionEvent ev) {
        // The gesture detector sees every event as well. The result is true if either the grid or
        // the detector consumed the event.
        boolean handled = super.onTouchEvent(ev);
        return this.gestureDetector.onTouchEvent(ev) | handled;
    }
    
    @Override
    public final boolean onTouch(final View v, final MotionEvent ev) {
        this.gestureDetector.onTouchEvent(ev);
        return false;
    }
    
    public final void setEventListener(final ChangeListener listener) {
        this.listener = listener;
    }
    
    /**
     * Pushes the item at sourceIndex and every current style setting into one cell; sourceIndex
     * must be a valid index into liveDataItems.
     */
    private void bindBar(final LiveGraphView item, final int sourceIndex) {
        // A cell is in the last graph row when its position divided by the column count equals the
        // last row index. With 2 columns and 3 rows, positions 4 and 5 get lastGraphHeight.
        final boolean lastRow = sourceIndex / this.effectiveGraphCols == this.effectiveGraphRows - 1;
        item.setLiveDataItem(this.liveDataItems[sourceIndex]);
        item.setBarNameTextSize(this.barTextSize);
        item.setBarValueTextSize(this.barTextSize);
        // The units and scale text use half the bar text size.
        item.setBarUnitsTextSize(this.barTextSize * 0.5f);
        item.setBarScaleTextSize(this.barTextSize * 0.5f);
        item.setBarNameAndScaleBkColor(this.barNameAndScaleBkColor);
        item.setBarNameTextColor(this.barNameTextColor);
        item.setBarScaleTextColor(this.barScaleTextColor);
        // The scale ticks share the scale text colour, and a single colour serves the graph name,
        // value and units text.
        item.setBarScaleTicksColor(this.barScaleTextColor);
        item.setBarValueAndUnitsBkColor(this.barValueBkColor);
        item.setBarValueTextColor(this.barValueTextColor);
        item.setBarUnitsTextColor(this.barUnitsTextColor);
        item.setBarProgressColor(this.barProgressColor);
        item.setGraphSurfaceBkColor(this.graphSurfaceBkColor);
        item.setGraphScaleTextColor(this.graphScaleTextColor);
        item.setGraphScaleTransparent(this.graphScaleTransparent);
        item.setGraphScaleBkColor(this.graphScaleBkColor);
        item.setGraphGridColor(this.graphGridColor);
        item.setGraphSubGridColor(this.graphSubGridColor);
        item.setGraphNameTextColor(this.graphNameValueUnitsTextColor);
        item.setGraphValueTextColor(this.graphNameValueUnitsTextColor);
        item.setGraphUnitsTextColor(this.graphNameValueUnitsTextColor);
        item.setGraphLineColor(this.graphLineColor);
        item.setGraphLineSize(this.graphLineSize);
        item.setGraphModeHeight(lastRow ? this.lastGraphHeight : this.graphHeight);
        item.setGraphMode(this.graphMode);
        item.setMsPerdiv(LiveDataGridView.msPerDivValues[this.msPerDivIndex]);
        item.setOnTouchListener(this);
    }
    
    /**
     * Throws IllegalStateException when no batch is open. Pending bits are applied only when the
     * outermost batch ends.
     */
    public final void endBatch() {
        if (this.batchDepth <= 0) {
            throw new IllegalStateException();
        }
        --this.batchDepth;
        if (this.batchDepth == 0) {
            this.applyChanges();
        }
    }
    
    final void applyChanges() {
        if (this.batchDepth > 0) {
            return;
        }
        boolean rebind = false;
        // Layout bits recompute only the current mode's sizes. The other mode is recomputed when
        // setGraphMode switches to it, because that sets ALL_GRIDVIEWS_CHANGED.
        if ((this.pendingChanges & LiveDataGridView.ALL_GRIDSIZES_CHANGED) != 0x0) {
            if (this.graphMode) {
                this.updateGraphRows();
            }
            else {
                this.updateBarCols();
            }
            this.setBackgroundColor(this.graphMode ? this.graphWindowBkColor : this.barWindowBkColor);
            // The column count shown is the current mode's effective count.
            this.setNumColumns(this.graphMode ? this.effectiveGraphCols : this.effectiveBarCols);
            rebind = true;
        }
        else if (this.pendingChanges != 0x0) {
            // Style changes: the window background and the shown cells take the new values.
            this.setBackgroundColor(this.graphMode ? this.graphWindowBkColor : this.barWindowBkColor);
            rebind = true;
        }
        if (rebind) {
            // Rebinds every attached child at its adapter position.
            for (int i = 0; i < this.getChildCount(); ++i) {
                final LiveGraphView bar = (LiveGraphView)super.getChildAt(i);
                this.bindBar(bar, this.getFirstVisiblePosition() + i);
                bar.requestLayout();
            }
        }
        // All bits are cleared.
        this.pendingChanges = 0;
    }
    
    /**
     * The time offset is reset on every call, even when the same array is passed again.
     */
    public final void setLiveDataItems(final ParameterFormatter[] liveDataItems) {
        LiveGraphView.resetTimeOffset();
        // Arrays are compared by reference. Passing the same array with changed contents does not
        // relayout the grid.
        if (this.liveDataItems == liveDataItems) {
            return;
        }
        this.liveDataItems = liveDataItems;
        final LiveDataAdapter adapter = (LiveDataAdapter)this.getAdapter();
        adapter.notifyDataSetInvalidated();
        // Setting the same adapter again makes the GridView reset its list and child views for the
        // new items.
        this.setAdapter(adapter);
        // ITEMS_CHANGED is a layout bit, so the column and row counts follow the new item count.
        this.pendingChanges |= LiveDataGridView.ITEMS_CHANGED;
        this.applyChanges();
    }
    
    /**
     * A zero or negative count throws IllegalArgumentException, and an unchanged count does
     * nothing. In graph mode, the new bar column count is stored now and laid out on the next
     * switch to bar mode.
     */
    public final void setNumBarCols(final int numBarCols) {
        if (numBarCols <= 0) {
            throw new IllegalArgumentException();
        }
        if (numBarCols == this.numBarCols) {
            return;
        }
        this.numBarCols = numBarCols;
        this.pendingChanges |= LiveDataGridView.NUM_BAR_COLS_CHANGED;
        this.applyChanges();
    }
    
    /**
     * Same rules as setNumBarCols. In bar mode the new row count waits for the next switch to
     * graph mode.
     */
    public final void setNumGraphRows(final int numGraphRows) {
        if (numGraphRows <= 0) {
            throw new IllegalArgumentException();
        }
        if (numGraphRows == this.numGraphRows) {
            return;
        }
        this.numGraphRows = numGraphRows;
        this.pendingChanges |= LiveDataGridView.NUM_GRAPH_ROWS_CHANGED;
        this.applyChanges();
    }
    
    /**
     * Same rules as setNumGraphRows. Columns only take effect when the item count exceeds them, as
     * updateGraphRows shows.
     */
    public final void setNumGraphCols(final int numGraphCols) {
        if (numGraphCols <= 0) {
            throw new IllegalArgumentException();
        }
        if (numGraphCols == this.numGraphCols) {
            return;
        }
        this.numGraphCols = numGraphCols;
        this.pendingChanges |= LiveDataGridView.NUM_GRAPH_COLS_CHANGED;
        this.applyChanges();
    }
    
    /**
     * The mode being left has its scroll state saved, then the new mode is laid out, and only then
     * is the new mode's own state restored, so the saved position meets the right column count.
     * The listener is told last.
     */
    public final void setGraphMode(final boolean graphMode) {
        if (graphMode == this.graphMode) {
            return;
        }
        // Each mode keeps its own scroll state
        final Parcelable state = super.onSaveInstanceState();
        if (this.graphMode) {
            this.graphModeState = state;
        }
        else {
            this.barModeState = state;
        }
        this.graphMode = graphMode;
        this.pendingChanges |= LiveDataGridView.ALL_GRIDVIEWS_CHANGED;
        this.applyChanges();
        if (this.graphMode) {
            super.onRestoreInstanceState(this.graphModeState);
        }
        else {
            super.onRestoreInstanceState(this.barModeState);
        }
        if (this.listener != null) {
            this.listener.onModeChanged();
        }
    }
    
    /**
     * An index outside 0 to 7 is ignored without error, and the listener is not called for it.
     */
    public final void setMsPerDivIndex(final int msPerDivIndex) {
        if (msPerDivIndex == this.msPerDivIndex) {
            return;
        }
        if (msPerDivIndex >= 0 && msPerDivIndex <= 7) {
            this.msPerDivIndex = msPerDivIndex;
            // The cells on screen get the new time base directly, bypassing pendingChanges; cells
            // bound later read it in bindBar.
            for (int i = 0; i < this.getChildCount(); ++i) {
                ((LiveGraphView)super.getChildAt(i)).setMsPerdiv(LiveDataGridView.msPerDivValues[this.msPerDivIndex]);
            }
            if (this.listener != null) {
                this.listener.onMsPerDivChanged();
            }
            return;
        }
    }
    
    /**
     * Compared with float equality. TEXT_SIZE_CHANGED only rebinds the cells and does not
     * recompute the columns or row heights.
     */
    public final void setBarTextSize(final float barTextSize) {
        if (barTextSize == this.barTextSize) {
            return;
        }
        this.barTextSize = barTextSize;
        this.pendingChanges |= LiveDataGridView.TEXT_SIZE_CHANGED;
        this.applyChanges();
    }
    
    /**
     * Style setters store the value and set a bit. applyChanges then rebinds the shown children,
     * and others pick the value up when they are bound.
     */
    public final void setBarNameAndScaleBkColor(final int barNameAndScaleBkColor) {
        if (barNameAndScaleBkColor == this.barNameAndScaleBkColor) {
            return;
        }
        this.barNameAndScaleBkColor = barNameAndScaleBkColor;
        this.pendingChanges |= LiveDataGridView.BAR_DISPLAY_OPTION_CHANGED;
        this.applyChanges();
    }
    
    public final void setBarNameTextColor(final int barNameTextColor) {
        if (barNameTextColor == this.barNameTextColor) {
            return;
        }
        this.barNameTextColor = barNameTextColor;
        this.pendingChanges |= LiveDataGridView.BAR_DISPLAY_OPTION_CHANGED;
        this.applyChanges();
    }
    
    public final void setBarScaleTextColor(final int barScaleTextColor) {
        if (barScaleTextColor == this.barScaleTextColor) {
            return;
        }
        this.barScaleTextColor = barScaleTextColor;
        this.pendingChanges |= LiveDataGridView.BAR_DISPLAY_OPTION_CHANGED;
        this.applyChanges();
    }
    
    public final void setBarValueBkColor(final int barValueBkColor) {
        if (barValueBkColor == this.barValueBkColor) {
            return;
        }
        this.barValueBkColor = barValueBkColor;
        this.pendingChanges |= LiveDataGridView.BAR_DISPLAY_OPTION_CHANGED;
        this.applyChanges();
    }
    
    public final void setBarValueTextColor(final int barValueTextColor) {
        if (barValueTextColor == this.barValueTextColor) {
            return;
        }
        this.barValueTextColor = barValueTextColor;
        this.pendingChanges |= LiveDataGridView.BAR_DISPLAY_OPTION_CHANGED;
        this.applyChanges();
    }
    
    public final void setBarUnitsTextColor(final int barUnitsTextColor) {
        if (barUnitsTextColor == this.barUnitsTextColor) {
            return;
        }
        this.barUnitsTextColor = barUnitsTextColor;
        this.pendingChanges |= LiveDataGridView.BAR_DISPLAY_OPTION_CHANGED;
        this.applyChanges();
    }
    
    /**
     * Graph style setters set EVERYTHING_ELSE_CHANGED, which applyChanges treats like
     * BAR_DISPLAY_OPTION_CHANGED: the window background is refreshed and the shown cells are
     * rebound.
     */
    public final void setGraphSurfaceBkColor(final int graphSurfaceBkColor) {
        if (graphSurfaceBkColor == this.graphSurfaceBkColor) {
            return;
        }
        this.graphSurfaceBkColor = graphSurfaceBkColor;
        this.pendingChanges |= LiveDataGridView.EVERYTHING_ELSE_CHANGED;
        this.applyChanges();
    }
    
    public final void setGraphScaleTextColor(final int graphScaleTextColor) {
        if (graphScaleTextColor == this.graphScaleTextColor) {
            return;
        }
        this.graphScaleTextColor = graphScaleTextColor;
        this.pendingChanges |= LiveDataGridView.EVERYTHING_ELSE_CHANGED;
        this.applyChanges();
    }
    
    public final void setGraphScaleBkColor(final int graphScaleBkColor) {
        if (graphScaleBkColor == this.graphScaleBkColor) {
            return;
        }
        this.graphScaleBkColor = graphScaleBkColor;
        this.pendingChanges |= LiveDataGridView.EVERYTHING_ELSE_CHANGED;
        this.applyChanges();
    }
    
    public final void setGraphGridColor(final int graphGridColor) {
        if (graphGridColor == this.graphGridColor) {
            return;
        }
        this.graphGridColor = graphGridColor;
        this.pendingChanges |= LiveDataGridView.EVERYTHING_ELSE_CHANGED;
        this.applyChanges();
    }
    
    public final void setGraphSubGridColor(final int graphSubGridColor) {
        if (graphSubGridColor == this.graphSubGridColor) {
            return;
        }
        this.graphSubGridColor = graphSubGridColor;
        this.pendingChanges |= LiveDataGridView.EVERYTHING_ELSE_CHANGED;
        this.applyChanges();
    }
    
    public final void setGraphNameValueUnitsTextColor(final int graphNameValueUnitsTextColor) {
        if (graphNameValueUnitsTextColor == this.graphNameValueUnitsTextColor) {
            return;
        }
        this.graphNameValueUnitsTextColor = graphNameValueUnitsTextColor;
        this.pendingChanges |= LiveDataGridView.EVERYTHING_ELSE_CHANGED;
        this.applyChanges();
    }
    
    public final void setGraphLineColor(final int graphLineColor) {
        if (graphLineColor == this.graphLineColor) {
            return;
        }
        this.graphLineColor = graphLineColor;
        this.pendingChanges |= LiveDataGridView.EVERYTHING_ELSE_CHANGED;
        this.applyChanges();
    }
    
    /**
     * The line size reaches each cell through setGraphLineSize in bindBar.
     */
    public final void setGraphLineSize(final int graphLineSize) {
        if (graphLineSize == this.graphLineSize) {
            return;
        }
        this.graphLineSize = graphLineSize;
        this.pendingChanges |= LiveDataGridView.LINE_SIZE_CHANGED;
        this.applyChanges();
    }
    
    public final void setGraphScaleTransparent(final boolean graphScaleTransparent) {
        if (graphScaleTransparent == this.graphScaleTransparent) {
            return;
        }
        this.graphScaleTransparent = graphScaleTransparent;
        this.pendingChanges |= LiveDataGridView.EVERYTHING_ELSE_CHANGED;
        this.applyChanges();
    }
    
    /**
     * The window background applied is always the current mode's. A new bar window colour
     * therefore shows at once only in bar mode; in graph mode it shows on the next switch.
     */
    public final void setBarWindowBkColor(final int barWindowBkColor) {
        if (barWindowBkColor == this.barWindowBkColor) {
            return;
        }
        this.barWindowBkColor = barWindowBkColor;
        this.pendingChanges |= LiveDataGridView.EVERYTHING_ELSE_CHANGED;
        this.applyChanges();
    }
    
    /**
     * Mirrors setBarWindowBkColor: the new colour shows at once only in graph mode.
     */
    public final void setGraphWindowBkColor(final int graphWindowBkColor) {
        if (graphWindowBkColor == this.graphWindowBkColor) {
            return;
        }
        this.graphWindowBkColor = graphWindowBkColor;
        this.pendingChanges |= LiveDataGridView.EVERYTHING_ELSE_CHANGED;
        this.applyChanges();
    }
    
    public final void setBarDividerColor(final int barDividerColor) {
        if (barDividerColor == this.barDividerColor) {
            return;
        }
        this.barDividerColor = barDividerColor;
        this.pendingChanges |= LiveDataGridView.EVERYTHING_ELSE_CHANGED;
        this.applyChanges();
    }
    
    public final void setGraphDividerColor(final int graphDividerColor) {
        if (graphDividerColor == this.graphDividerColor) {
            return;
        }
        this.graphDividerColor = graphDividerColor;
        this.pendingChanges |= LiveDataGridView.EVERYTHING_ELSE_CHANGED;
        this.applyChanges();
    }
    
    /**
     * Reaches each cell through setBarProgressColor in bindBar.
     */
    public final void setBarProgressColor(final int barProgressColor) {
        if (barProgressColor == this.barProgressColor) {
            return;
        }
        this.barProgressColor = barProgressColor;
        this.pendingChanges |= LiveDataGridView.EVERYTHING_ELSE_CHANGED;
        this.applyChanges();
    }
}
