/*
 * Shows one GraphView row per selected recorder channel in a ListView and keeps every attached row
 * on a shared start time and a shared pair of cursor times. Property setters mark bits in
 * dirtyFlags and call applyChanges, which sizes rows to fill the view's height and rebinds
 * attached rows; the adapter binds new or recycled rows through bindRow. Horizontal drags and
 * flings from a GestureDetector end in setStartTime, which clamps the position, seeks the recorder
 * and pushes the time to each row. Rows report cursor moves, span changes, trim requests and
 * selection mode back through listener interfaces, and changes reach an OnRangeChangedListener.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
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
import android.widget.ListView;
import android.widget.Scroller;

import com.melnovo.livedata.LiveRecorder;

import java.util.ArrayList;

public final class GraphListView extends ListView
                                 implements GraphView.TimeSpanChangedListener,
                                            GestureDetector.OnGestureListener,
                                            GraphView.CursorMovedListener,
                                            GraphView.ScrollTrimListener ,
                                            GraphView.SelectionModeChangedListener
{

    /**
     * Receives recorder position and count, the two cursor times as rounded by getFirstCursorTime
     * and getLastCursorTime (both 0 when the cursors are not far apart), and the selection mode.
     */
    public static interface OnRangeChangedListener {

        public void onRangeChanged(int time, int count, int cursor1, int cursor2, boolean selectionModeOn);
    }

    /**
     * Indexed by msPerDivIndex, valid range 0 to 7; the chosen value is also the step for
     * onScrollTrimRequested.
     */
    private static final int[] MS_PER_DIV_OPTIONS =
        new int[] { 10, 20, 50, 100, 200, 500, 1000, 2000 };

    private static int defaultBackgroundColor = Color.LTGRAY;

    /**
     * Channel indices, one per row; the adapter's count is this list's size, and bindRow shows
     * recorder.channels[selectedItems.get(position)].
     */
    ArrayList<Integer> selectedItems;
    /**
     * While positive, applyChanges returns at once and leaves dirtyFlags set; endUpdate decrements
     * it.
     */
    int updateLockCount;

//  Properties/start

    int numGraphRows = 4;

    /**
     * Derived in applyChanges as numGraphRows capped by the item count, with a minimum of 1; for
     * example 4 rows and 3 items give 3, and 0 items give 1.
     */
    private int visibleRows = 4;
    private int rowHeight = 100;
    /**
     * Height of the bottom visible row, which also takes the remainder of the division in
     * applyChanges.
     */
    private int lastRowHeight = 100;
    private int dividerHeight = 1;

    /**
     * Index into MS_PER_DIV_OPTIONS; 6 selects 1000.
     */
    int msPerDivIndex = 6;

    int graphSurfaceBkColor = Color.rgb(0, 0, 0x5e);

    int graphScaleTextColor = Color.WHITE;
    int graphScaleBkColor = Color.DKGRAY;
    int graphGridColor = Color.rgb(70, 70, 70);
    int graphSubGridColor = Color.rgb(50, 50, 50);
    int graphNameUnitsTextColor = Color.rgb(230, 230, 230);
    
    int graphLineColor = Color.GREEN;
    int graphCursorColor = Color.YELLOW;
    int graphSelectionBkColor = Color.YELLOW;
    int graphValueTextColor = Color.GREEN;
    
    private int lineSize = 1;

    boolean graphScaleTransparent = false;

    int graphWindowBkColor = Color.LTGRAY;
    int graphDividerColor = Color.LTGRAY;

//  Properties/end

    double[] cursorTimes = new double[2];

    /**
     * Mirrors the last selection mode reported by a row; only a real change notifies the range
     * listener.
     */
    private boolean selectionMode;

    private OnRangeChangedListener rangeListener;

    private float valueTextSizePx;

    /**
     * Bits read by applyChanges: 0x10 row count, 0x80 item selection, 0x200 size; together 0x290
     * recompute row heights and rebind rows. 0x20 and 0x40, set by the colour and line-size
     * setters, rebind rows only. Every bit is cleared after each applyChanges run.
     */
    private int dirtyFlags;

    private GestureDetector gestureDetector;

    /**
     * Set by onScroll or onFling during a detector call; onTouchEvent reads it to decide whether
     * ListView also gets the event, then clears it.
     */
    private boolean gestureHandled;

    /**
     * True when ACTION_DOWN stopped a running fling, so the tap that ends a fling does not move
     * the cursors.
     */
    private boolean wasFlinging;

    Scroller scroller;

    /**
     * The constructor must read fields in the same order writeToParcel writes them: super state,
     * cursor times, start time.
     */
    static final class SavedState implements Parcelable {

        public static final Parcelable.Creator<SavedState> CREATOR =
            new Parcelable.Creator<GraphListView.SavedState>()
        {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        Parcelable superState;

        double[] cursorTimes = new double[2];
        int startTime;

        SavedState() {
        }

        private SavedState(Parcel in) {
            superState = in.readParcelable(null);
            // Fills the existing two-element array, so the written array must also have two
            // elements.
            in.readDoubleArray(cursorTimes);
            startTime = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(superState, flags);
            dest.writeDoubleArray(cursorTimes);
            dest.writeInt(startTime);
        }
    }

    public GraphListView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs);

        valueTextSizePx = UiUtils.ptToPx(context, 9.0f);

        gestureDetector = new GestureDetector(context, this);
        gestureDetector.setIsLongpressEnabled(false);
        scroller = new Scroller(context);

        selectedItems = new ArrayList<Integer>();

        flingRunnable = new FlingRunnable(this);

        setBackgroundColor(defaultBackgroundColor);
        setDividerHeight(dividerHeight);
        setPadding(0, 0, 0, 0);
        setCacheColorHint(Color.BLACK);
        setSelector(new ColorDrawable(Color.TRANSPARENT));

        setAdapter(new GraphAdapter());

        // Sets all bits so the first applyChanges does a full layout; with no height yet the
        // height test fails and rows keep their default 100 px until onSizeChanged.
        dirtyFlags |= 0xfff;
        applyChanges();
    }

    public GraphListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GraphListView(Context context) {
        this(context, null);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

        dirtyFlags |= 0x200;
        applyChanges();
    }

    @Override
    public final Parcelable onSaveInstanceState() {

        SavedState ss = new SavedState();

        ss.superState = super.onSaveInstanceState();

        // The recorder's position is saved as the start time, or 0 when there is no recorder.
        ss.startTime = recorder == null ?
                0 : recorder.position;
        System.arraycopy(cursorTimes, 0, ss.cursorTimes, 0, ss.cursorTimes.length);

        return ss;
    }

    @Override
    public final void onRestoreInstanceState(Parcelable state) {

        SavedState ss = (SavedState) state;

        // Cursor times are restored before the start time, and setStartTime is called with
        // scrollCursors false so they are not shifted. syncCursors(null) then pushes them to every
        // row.
        System.arraycopy(ss.cursorTimes, 0, cursorTimes, 0, ss.cursorTimes.length);
        // setStartTime returns without effect when there is no recorder, so the restored start
        // time is dropped in that case.
        setStartTime(ss.startTime, false);
        syncCursors(null);
        notifyListener();

        dirtyFlags |= 0xfff;
        applyChanges();

        super.onRestoreInstanceState(ss.superState);
    }

    private void notifyListener() {

        if (recorder == null || rangeListener == null)
            return;

        rangeListener.onRangeChanged(
                        recorder.position,
                        recorder.count,
                        getFirstCursorTime(),
                        getLastCursorTime(),
                        selectionMode);
    }

    /**
     * Reads recorder.channels before anything else, so a recorder must be set whenever a row is
     * bound. Listeners are set again on every bind because the ListView recycles rows between
     * positions.
     */
    private void bindRow(GraphView graph, int index) {

        boolean last = index == visibleRows - 1;
        int channel = selectedItems.get(index);

        graph.setRecDataItem(recorder.channels[channel]);
        graph.setTotalTime(recorder.getTotalTime());

        graph.setGraphSurfaceBkColor(graphSurfaceBkColor);

        graph.setGraphScaleTextColor(graphScaleTextColor);
        graph.setGraphScaleTransparent(graphScaleTransparent);
        graph.setGraphScaleBkColor(graphScaleBkColor);
        graph.setGraphGridColor(graphGridColor);
        graph.setGraphSubGridColor(graphSubGridColor);
        graph.setGraphNameTextColor(graphNameUnitsTextColor);
        graph.setGraphLineColor(graphLineColor);
        graph.setGraphLineSize(lineSize);

        // Only the bottom visible position gets the taller height that absorbs the division
        // remainder.
        graph.setGraphModeHeight(last ? lastRowHeight : rowHeight);
        graph.setMsPerdiv(MS_PER_DIV_OPTIONS[msPerDivIndex]);

        graph.setGraphCursorColor(graphCursorColor);
        graph.setGraphSelectionBkColor(graphSelectionBkColor);
        graph.setGraphValueTextColor(graphValueTextColor);
        graph.setGraphValueTextSize(valueTextSizePx);

        if (recorder != null) {

            graph.setStartTime(recorder.position);

            for (int i = 0; i < cursorTimes.length; ++i)
                graph.setCursorTime(i, cursorTimes[i]);
        }

        graph.setOnGraphTimeSpanChangedListener(this);
        graph.setOnCursorMovedListner(this);
        graph.setOnWantScrollForCursorTrimListener(this);
        graph.setOnSelectionModeChangedListener(this);
    }

    /**
     * Must balance an earlier increment of updateLockCount; an extra call throws. The call that
     * brings the count to zero applies the deferred changes.
     */
    public final void endUpdate() {

        if (updateLockCount <= 0)
            throw new IllegalStateException();

        if (--updateLockCount == 0)
            applyChanges();
    }

    private void applyChanges() {

        if (updateLockCount > 0)
            return;

        boolean rowLayoutChanged = false;

        // size, row count or item selection changed: recompute row heights
        if ((dirtyFlags & 0x290) != 0) {

            rowLayoutChanged = true;

            visibleRows = numGraphRows;

            // An empty selection counts as one item so the height division never divides by zero.
            int count = getCount();
            if (count <= 0)
                count = 1;
            if (visibleRows > count)
                visibleRows = count;

            // Example: height 402 px with 4 rows and 1 px dividers gives 399; rowHeight 399/4 =
            // 99, sum 396, extra 3, so the last row is 102.
            final int height = getHeight() -
                    dividerHeight * (visibleRows - 1);

            // When the view has no height yet, the previous row heights stay.
            if (height > 0) {

                rowHeight = height / visibleRows;
                int sum = rowHeight * visibleRows;
                int extra = height - sum;

                lastRowHeight = rowHeight + extra;
            }

            setDivider(new ColorDrawable(graphDividerColor));
            setDividerHeight(dividerHeight);
            setBackgroundColor(graphWindowBkColor);
        }

        // After a selection change the recorder's window becomes the time span the first row can
        // show: surface width divided by pixelsPerTime, for example 500 px / 0.5 = 1000, or 0 when
        // pixelsPerTime is not positive.
        if ((dirtyFlags & 0x80) != 0) {

            if (getChildCount() > 0 && recorder != null) {

                GraphView first = (GraphView) super.getChildAt(0);
                recorder.setWindowSize(
                                first.pixelsPerTime > 0 ?
                                (int) (first.surfaceRect.width() / first.pixelsPerTime) : 0);
            }
        }

        // Only rows currently attached are rebound here, each with its own position, and only with
        // a recorder: rows of a closed recording stay attached until the next layout. Other rows
        // are bound in getView when they are created or recycled.
        if ((rowLayoutChanged || (dirtyFlags & 0x60) != 0) && recorder != null) {

            for (int childIndex = 0; childIndex < getChildCount(); ++childIndex) {

                GraphView child = (GraphView) super.getChildAt(childIndex);

                bindRow(child, getFirstVisiblePosition() + childIndex);
            }
        }

        dirtyFlags = 0;
    }

    @Override
    public final void onTimeSpanChanged(int count) {

        if (recorder == null)
            return;

        // Refills the buffer when the new window runs past blockTime. It then pulls the start back
        // so the window ends at the total time, and setStartTime clamps that at 0.
        recorder.count = count;

        if (recorder.position + recorder.count > recorder.blockTime)
            recorder.fillBuffer();

        // Example: total 10000, count 3000, position 8000 gives setStartTime(7000).
        if (recorder.position + count > recorder.getTotalTime())
            setStartTime(recorder.getTotalTime() - count, false);

        notifyListener();
    }

    /**
     * Skips the row that reported the move, since it already shows the new cursor time.
     */
    private void syncCursors(GraphView except) {

        for (int i = 0; i < getChildCount(); ++i) {

            GraphView child = (GraphView) super.getChildAt(i);

            if (child == except)
                continue;

            for (int j = 0; j < cursorTimes.length; ++j)
                child.setCursorTime(j, cursorTimes[j]);
        }
    }

    /**
     * which is a cursor index 0 or 1, or -2; an unchanged single cursor returns without notifying,
     * while -2 always notifies.
     */
    @Override
    public final void onCursorMoved(GraphView source, int which, double newTime) {

        // -2 moves both cursors
        if (which == -2) {

            for (int i = 0; i < cursorTimes.length; ++i)
                cursorTimes[i] = newTime;
        }
        else {

            if (cursorTimes[which] == newTime)
                return;
            cursorTimes[which] = newTime;
        }

        notifyListener();
        syncCursors(source);
    }

    @Override
    public final void onScrollTrimRequested(boolean direction) {

        // Trims by one MS_PER_DIV_OPTIONS value: at index 6, true moves the start forward by 1000
        // and false back by 1000, clamped by setStartTime.
        int delta = MS_PER_DIV_OPTIONS[msPerDivIndex];

        setStartTime(
                (recorder == null ? 0 : recorder.position) +
                (direction ? delta : -delta),
                false);
    }

    final class GraphAdapter extends BaseAdapter {

        private GraphListView owner;

        public GraphAdapter() {
            super();

            this.owner = GraphListView.this;
        }

        /**
         * The count follows selectedItems, so an empty selection shows no rows.
         */
        @Override
        public final int getCount() {
            return owner.selectedItems.size();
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
        public final View getView(int position, View view, ViewGroup parent) {

            GraphView v;

            if (view == null) {

                // New rows fill the width; their height comes from setGraphModeHeight in bindRow.
                v = new GraphView(parent.getContext());
                v.setLayoutParams(new AbsListView.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            else v = (GraphView) view;

            owner.bindRow(v, position);

            return v;
        }
    }

    @Override
    public final boolean onDown(MotionEvent event) {
        // Returning true keeps the detector delivering the scroll and fling events of this
        // gesture.
        return true;
    }

    FlingRunnable flingRunnable;

    @Override
    public final boolean onFling(
                            MotionEvent prevEvent,
                            MotionEvent currEvent,
                            float velocityX,
                            float velocityY)
    {

        // Flings that are mostly vertical are left to the ListView's own list scrolling.
        if (Math.abs(velocityY) >= Math.abs(velocityX))
            return false;

        if (recorder == null || getChildCount() == 0)
            return false;

        GraphView g = (GraphView) super.getChildAt(0);

        // Pixel velocity is turned into time per second via the first row's pixelsPerTime and
        // negated, so a leftward fling moves forward in time; the fling is bounded to 0 through
        // total time minus count.
        scroller.fling(recorder.position, 0,
                -(int) (velocityX / g.pixelsPerTime), 0,
                0, recorder.getTotalTime() - recorder.count,
                0, 0);

        post(flingRunnable);

        gestureHandled = true;
        return true;
    }

    @Override
    public final void onLongPress(MotionEvent event) {
    }

    @Override
    public final boolean onScroll(
                            MotionEvent prevEvent,
                            MotionEvent currEvent,
                            float distanceX,
                            float distanceY)
    {

        if (Math.abs(distanceY) < Math.abs(distanceX)) {

            if (recorder == null || getChildCount() == 0)
                return false;

            GraphView g = (GraphView) super.getChildAt(0);

            // GestureDetector's distanceX is positive when the finger moves left, so the start
            // moves later; for example 20 px at 0.5 pixels per unit adds 40.
            int t = recorder.position + (int) (distanceX / g.pixelsPerTime);

            gestureHandled = true;
            // Passing true shifts a single cursor together with the window, as decided in
            // setStartTime.
            setStartTime(t, true);

            return true;
        }

        return false;
    }

    @Override
    public final void onShowPress(MotionEvent event) {
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {

        if (wasFlinging)
            return false;

        for (int i = 0; i < getChildCount(); ++i) {

            GraphView g = (GraphView) super.getChildAt(i);

            boolean selectionModeToggle = false;
            {

                float x = e.getX() - g.getLeft();
                float y = e.getY() - g.getTop();

                // tap inside the surface but not on a cursor: move both cursors there
                if (!g.surfaceRect.contains(x, y) ||
                    g.cursorAt(x) != -1)
                    continue;

                // Example: startTime 1000, tap 100 px right of the surface's left edge,
                // pixelsPerTime 0.5 gives t = 1200.
                double t = g.startTime + (x - g.surfaceRect.left) / g.pixelsPerTime;

                for (int v = 0; v <= 1; ++v)
                    g.cursorValues[v] = t;

                g.clampCursors();
                
                RectF r = g.surfaceRect;
                
                g.invalidate(
                        (int) r.left,
                        (int) r.top,
                        (int) r.right,
                        (int) r.bottom);

                // Reports -2 so onCursorMoved sets both stored cursor times and syncs the other
                // rows.
                if (g.cursorMovedListener != null)
                    g.cursorMovedListener.onCursorMoved(g, -2, g.cursorValues[0]);

                selectionModeToggle = true;
            }

            // The first row that contains the tap handles it and ends the search.
            if (selectionModeToggle)
                return true;
        }

        return false;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:

                // Read before forceFinished, which would mark the scroller finished.
                wasFlinging = !scroller.isFinished();

                scroller.forceFinished(true);
                break;
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {

        boolean handled = gestureDetector.onTouchEvent(e);
        // When scroll or fling consumed the event, ListView does not also get it, so a horizontal
        // drag does not scroll the list too.
        boolean result = gestureHandled ? handled : super.onTouchEvent(e);
        gestureHandled = false;

        return result;
    }

    public final void setOnRangeChangedListener(
                                            OnRangeChangedListener listener) {
        rangeListener = listener;
    }

    /**
     * Returns the position applied, 0 without a recorder; a request equal to the current position
     * returns before clamping and without notifying. Example: total 10000, count 3000 gives max
     * 7000, so 8000 becomes 7000; when count exceeds total, max is 0.
     */
    public final int setStartTime(int position, boolean scrollCursors) {

        if (recorder == null)
            return 0;

        int oldPos = recorder.position;

        if (oldPos == position)
            return oldPos;

        if (position < 0)
            position = 0;
        else {

            int max = recorder.getTotalTime() - recorder.count;

            if (max < 0)
                max = 0;

            if (position > max)
                position = max;
        }

        recorder.seek(position);

        // Cursors shift only while they are not far apart, that is one cursor; a range keeps its
        // times while the window moves.
        scrollCursors = scrollCursors &&
                        !GraphView.isFarApart(
                                        cursorTimes[0], cursorTimes[1]);

        if (scrollCursors) {

            // Example: moving from 1000 to 1500 adds 500 to both cursor times.
            int dif = position - oldPos;

            for (int i = 0; i < cursorTimes.length; ++i)
                cursorTimes[i] += dif;
        }

        for (int i = 0; i < getChildCount(); ++i) {

            GraphView child = (GraphView) super.getChildAt(i);

            child.setStartTime(position);

            if (scrollCursors) {

                for (int j = 0; j < cursorTimes.length; ++j)
                    child.setCursorTime(j, cursorTimes[j]);
            }
        }

        notifyListener();
        return position;
    }

    /**
     * Rounds the earlier cursor up and getLastCursorTime rounds the later one down, so the range
     * holds only whole times between them; 5.7 and 12.3 give 6 and 12.
     */
    public final int getFirstCursorTime() {

        if (!GraphView.isFarApart(
                    cursorTimes[0],
                    cursorTimes[1]))
            return 0;

        if (cursorTimes[0] >
            cursorTimes[1])
        {
            return (int) Math.ceil(cursorTimes[1]);
        }

        return (int) Math.ceil(cursorTimes[0]);
    }

    public final int getLastCursorTime() {

        if (!GraphView.isFarApart(
                    cursorTimes[0],
                    cursorTimes[1]))
            return 0;

        if (cursorTimes[0] >
            cursorTimes[1])
        {
            return (int) Math.floor(cursorTimes[0]);
        }

        return (int) Math.floor(cursorTimes[1]);
    }

    /**
     * Zero or negative counts throw; an unchanged count does nothing.
     */
    public final void setNumGraphRows(int graphRows) {

        if (graphRows <= 0)
            throw new IllegalArgumentException();

        if (graphRows == numGraphRows)
            return;

        numGraphRows = graphRows;

        dirtyFlags |= 0x10;
        applyChanges();
    }

    /**
     * Indices outside 0 to 7 are ignored; attached rows are updated directly, and rows bound later
     * read the index in bindRow.
     */
    public final void setMsPerDivIndex(int msPerDiv) {

        if (msPerDiv == msPerDivIndex)
            return;

        if (msPerDiv < 0 || msPerDiv > 7)
            return;

        msPerDivIndex = msPerDiv;

        for (int i = 0; i < getChildCount(); ++i) {

            GraphView child = (GraphView) super.getChildAt(i);
            child.setMsPerdiv(MS_PER_DIV_OPTIONS[msPerDivIndex]);
        }
    }

    /**
     * Returns null without a recorder and throws when the native handle is 0; the handle is
     * checked again before each name is read.
     */
    public final ArrayList<String> getItemNames() {

        if (recorder == null)
            return null;

        // the native recorder must be open
        if (recorder.nativeHandle == 0L)
            throw new IllegalStateException();

        int n = LiveRecorder.GetItemCount(recorder.nativeHandle);
        ArrayList<String> names = new ArrayList<String>();

        for (int i = 0; i < n; ++i) {

            if (recorder.nativeHandle == 0L)
                throw new IllegalStateException();

            names.add(LiveRecorder.GetItemName(recorder.nativeHandle, i));
        }

        return names;
    }

    /**
     * The list is copied into selectedItems before the recorder is checked. Every native item is
     * deselected, then each listed channel is selected; a duplicate index yields two rows for one
     * channel.
     */
    public final void setItemSelectionFromArrayList(
            ArrayList<Integer> selection) {

        selectedItems.clear();
        selectedItems.addAll(selection);

        if (recorder.nativeHandle == 0L)
            throw new IllegalStateException();

        final int count = LiveRecorder.GetItemCount(recorder.nativeHandle);

        for (int i = 0; i < count; ++i)
            LiveRecorder.SetItemSelected(recorder.nativeHandle, i, false);

        int n = selectedItems.size();
        for (int i = 0; i < n; ++i) {

            final int channel = selectedItems.get(i);
            LiveRecorder.SetItemSelected(recorder.nativeHandle, channel, true);
        }

        GraphAdapter adapter = (GraphAdapter) getAdapter();
        adapter.notifyDataSetInvalidated();
        // Setting the same adapter again makes the ListView drop its rows and build them anew from
        // the new selection.
        setAdapter(adapter);

        dirtyFlags |= 0x80;
        applyChanges();
    }

    /**
     * As with the other property setters, an unchanged value does nothing; 0x20 rebinds only the
     * attached rows, and later rows pick the value up in bindRow.
     */
    public final void setGraphSurfaceBkColor(int color) {

        if (color != graphSurfaceBkColor) {

            graphSurfaceBkColor = color;

            dirtyFlags |= 0x20;
            applyChanges();
        }
    }

    public final void setGraphScaleTextColor(int color) {

        if (color != graphScaleTextColor) {

            graphScaleTextColor = color;

            dirtyFlags |= 0x20;
            applyChanges();
        }
    }

    public final void setGraphScaleBkColor(int color) {

        if (color != graphScaleBkColor) {

            graphScaleBkColor = color;

            dirtyFlags |= 0x20;
            applyChanges();
        }
    }

    public final void setGraphGridColor(int color) {

        if (color != graphGridColor) {

            graphGridColor = color;

            dirtyFlags |= 0x20;
            applyChanges();
        }
    }

    public final void setGraphSubGridColor(int color) {

        if (color != graphSubGridColor) {

            graphSubGridColor = color;

            dirtyFlags |= 0x20;
            applyChanges();
        }
    }

    public final void setGraphNameUnitsTextColor(int color) {

        if (color != graphNameUnitsTextColor) {

            graphNameUnitsTextColor = color;

            dirtyFlags |= 0x20;
            applyChanges();
        }
    }

    public final void setGraphLineColor(int color) {

        if (color != graphLineColor) {

            graphLineColor = color;

            dirtyFlags |= 0x20;
            applyChanges();
        }
    }

    /**
     * Line size uses bit 0x40, which applyChanges handles like 0x20 by rebinding the attached
     * rows.
     */
    public final void setGraphLineSize(int size) {

        if (size != lineSize) {

            lineSize = size;

            dirtyFlags |= 0x40;
            applyChanges();
        }
    }

    public final void setGraphScaleTransparent(boolean transparent) {

        if (transparent != graphScaleTransparent) {

            graphScaleTransparent = transparent;

            dirtyFlags |= 0x20;
            applyChanges();
        }
    }

    public final void setGraphWindowBkColor(int color) {

        if (color != graphWindowBkColor) {

            graphWindowBkColor = color;

            dirtyFlags |= 0x20;
            applyChanges();
        }
    }

    public final void setGraphDividerColor(int color) {

        if (color != graphDividerColor) {

            graphDividerColor = color;

            dirtyFlags |= 0x20;
            applyChanges();
        }
    }
    
    public final void setGraphCursorColor(int color) {

        if (color != graphCursorColor) {

            graphCursorColor = color;

            dirtyFlags |= 0x20;
            applyChanges();
        }
    }
    
    public final void setGraphSelectionBkColor(int color) {

        if (color != graphSelectionBkColor) {

            graphSelectionBkColor = color;

            dirtyFlags |= 0x20;
            applyChanges();
        }
    }
    
    public final void setGraphValueTextColor(int color) {

        if (color != graphValueTextColor) {

            graphValueTextColor = color;

            dirtyFlags |= 0x20;
            applyChanges();
        }
    }
    
    /**
     * Takes pixels directly; only the constructor's 9 pt default is converted to pixels.
     */
    public final void setGraphValueTextSizePx(float size) {

        if (size != valueTextSizePx) {

            valueTextSizePx = size;

            dirtyFlags |= 0x20;
            applyChanges();
        }
    }
    
    @Override
    public final void onSelectionModeChanged(boolean selectionModeOn) {
    
        if (selectionMode != selectionModeOn) {

            selectionMode = selectionModeOn;
            notifyListener();
        }
    }

    /**
     * The recording shown: position is the start of the window and count its length; most methods
     * check it for null first.
     */
    LiveRecorder recorder;
}
