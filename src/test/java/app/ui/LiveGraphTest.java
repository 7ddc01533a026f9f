/*
 * Tests that a recording plays back on the graph screen under Robolectric. playNew records blocks
 * through LiveRecorderTest.record, closes the report file, opens the report list and taps a row.
 * play then builds the LiveGraphActivity from the intent the list started and lays out its window
 * so rows have sizes. Tests reach private fields with ReflectionHelpers to check colour, scale,
 * cursors, scrolling, item choice and saved selections. Report is driven through static calls, so
 * each test records anew before it plays.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.melnovo.R;
import com.melnovo.livedata.LiveDataModel;
import com.melnovo.livedata.LiveRecorder;
import com.melnovo.report.Report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** A recording plays back from the report list. */
@RunWith(RobolectricTestRunner.class)
public class LiveGraphTest {
    /**
     * The row click makes the list start the graph screen, so getNextStartedActivity must come
     * after performItemClick; calling it first would return no intent.
     */
    static LiveGraphActivity play(ReportListActivity list, int position) {
        ListView records = ReflectionHelpers.getField(list, "listView");
        shadowOf(records).performItemClick(position);
        LiveGraphActivity g = Robolectric.buildActivity(LiveGraphActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // Layout gives the rows their widths and heights, which draw and tap positions in the
        // tests depend on.
        layOut(g);
        return g;
    }

    /**
     * Lays out the whole decor view so every child view of the screen is measured, not just one
     * row.
     */
    static void layOut(Activity g) {
        DtcListActivityTest.layout(g.getWindow().getDecorView());
    }

    /** Draws the view and keeps the baselines of its plain text labels (the cursor labels). */
    static Set<Float> draw(View v) {
        // A set, so two labels drawn on the same baseline count once; only the drawText(String,
        // float, float, Paint) overload is caught, and other overloads still draw normally.
        Set<Float> labels = new HashSet<>();
        // The bitmap takes the view's own size, so the view must already be laid out: createBitmap
        // rejects a zero width or height.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(y);
            }
        });
        return labels;
    }

    static LiveGraphActivity playNew(int blocks, int... items) {
        // Report.closeFile comes before the list opens, so the list reads the finished file and
        // row 0 is the record just made.
        LiveRecorderTest.record(blocks, items);
        Report.closeFile();
        return play(Robolectric.buildActivity(ReportListActivity.class).setup().get(), 0);
    }

    @Test
    public void shownRowsTakeANewColourAClearScaleAndKeepTheirItemsWhenScrolled() {
        // Six blocks of items 1 and 5, so the screen shows two graph rows.
        LiveGraphActivity g = playNew(6, 1, 5);
        GraphListView graphs = ReflectionHelpers.getField(g, "graphView");
        GraphView first = (GraphView) graphs.getChildAt(0);
        // The colour is set on the list and is expected to reach the linePaint of a row that
        // already exists.
        graphs.setGraphLineColor(Color.RED);
        assertEquals(Color.RED, ((Paint) ReflectionHelpers.getField(first, "linePaint")).getColor());

        draw(first);
        // The first draw has an opaque scale; after the scale turns transparent, the test expects
        // the surface to start at the left edge, 0, because the scale no longer takes room.
        first.setGraphScaleTransparent(true);
        draw(first);
        assertEquals(0, first.surfaceRect.left, 0);

        // With one row per screen, setSelection(1) scrolls so that the second item's row is the
        // first one visible.
        shadowOf(g).clickMenuItem(R.id.recmenu_graph_rows_1);
        layOut(g);
        graphs.setSelection(1);
        layOut(g);
        assertEquals(1, graphs.getFirstVisiblePosition());
        shadowOf(g).clickMenuItem(R.id.recmenu_graph_rows_2);
        // After switching back to two rows, row 0 must still show the channel of
        // selectedItems.get(1), the item that was scrolled to, not the first item.
        assertSame(graphs.recorder.channels[graphs.selectedItems.get(1)], ReflectionHelpers.getField(graphs.getChildAt(0), "recDataItem"));
    }

    @Test
    public void aCursorOnTheOnlySampleGetsOneLabel() {
        // One block of one item gives a single sample, so a cursor resting on it must draw exactly
        // one label baseline.
        LiveGraphActivity g = playNew(1, 1);
        GraphListView graphs = ReflectionHelpers.getField(g, "graphView");
        assertEquals(1, draw(graphs.getChildAt(0)).size());
    }

    @Test
    public void aRecordingScrollsMovesItsCursorsChangesItemsAndSavesASelection() {
        // The steps of playNew are written out here because the list is kept for the refresh and
        // second playback at the end.
        LiveRecorderTest.record(6, 1, 5);
        Report.closeFile();
        ReportListActivity list = Robolectric.buildActivity(ReportListActivity.class).setup().get();
        LiveGraphActivity g = play(list, 0);
        GraphListView graphs = ReflectionHelpers.getField(g, "graphView");
        assertEquals("Test", g.getTitle());
        // Two recorded items give two rows.
        assertEquals(2, graphs.getChildCount());

        shadowOf(g).clickMenuItem(R.id.recmenu_ms_per_div_1000);
        GraphView first = (GraphView) graphs.getChildAt(0);
        // The menu item is expected to set msPerDivision to 1000 on the row itself.
        assertEquals(1000f, (float) ReflectionHelpers.getField(first, "msPerDivision"), 0);
        shadowOf(g).clickMenuItem(R.id.recmenu_ms_per_div_10);
        graphs.setStartTime(100, true);
        assertEquals(100, first.startTime);

        // The tap lands 10 time units to the right of the surface's left edge with start time 100,
        // so the cursor should sit at 100 + 10 = 110; the tolerance of 1 allows for pixel
        // rounding.
        float x = first.surfaceRect.left + 10 * first.pixelsPerTime;
        graphs.onSingleTapUp(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, first.getTop() + 20, 0));
        assertEquals(110, graphs.cursorTimes[0], 1);

        // The selection screen is started for a result. Unticking item 0 and pressing back returns
        // the rest, and receiveResult hands it to the graph screen, leaving only item 1.
        shadowOf(g).clickMenuItem(R.id.recmenu_graph_item_selection);
        Intent choose = shadowOf(g).getNextStartedActivityForResult().intent;
        SelectionActivity s = Robolectric.buildActivity(SelectionActivity.class, choose).setup().get();
        ListView items = ReflectionHelpers.getField(s, "listView");
        ((CheckBox) items.getAdapter().getView(0, null, items)).setChecked(false);
        s.onBackPressed();
        shadowOf(g).receiveResult(choose, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals(Arrays.asList(1), graphs.selectedItems);

        // A second cursor is set at 3000 before saving. After the toast, back and a list refresh,
        // the saved selection is expected as row 1, with a title starting "Test [".
        graphs.cursorTimes[1] = 3000;
        shadowOf(g).clickMenuItem(R.id.recmenu_save_selection);
        assertEquals(g.getString(R.string.re_selection_saved), ShadowToast.getTextOfLatestToast());
        g.onBackPressed();
        list.refreshReportItems();
        LiveGraphActivity saved = play(list, 1);
        assertTrue(saved.getTitle().toString().startsWith("Test ["));
    }

    @Test
    public void itemChoiceShowsItsCountAfterRecreation() {
        // Two names, both ticked when the screen is sent.
        Intent choose = new Intent(RuntimeEnvironment.getApplication(), SelectionActivity.class)
                .putStringArrayListExtra(SelectionActivity.NAMES_STRING_LIST_EXTRA, new ArrayList<>(Arrays.asList("a", "b")))
                .putIntegerArrayListExtra(SelectionActivity.SELECTION_LIST_EXTRA, new ArrayList<>(Arrays.asList(0, 1)));
        ActivityController<SelectionActivity> c = Robolectric.buildActivity(SelectionActivity.class, choose).setup();
        ListView items = ReflectionHelpers.getField(c.get(), "listView");
        ((CheckBox) items.getAdapter().getView(0, null, items)).setChecked(false);
        // As on a device, the recreated screen reads the selection that was sent, not the one changed since.
        choose.putIntegerArrayListExtra(SelectionActivity.SELECTION_LIST_EXTRA, new ArrayList<>(Arrays.asList(0, 1)));
        // The recreated screen has one of two items ticked, so the toggle offers Select all rather
        // than a deselect.
        SelectionActivity again = c.recreate().get();
        assertEquals("1 of 2 selected", ((TextView) ReflectionHelpers.getField(again, "summaryText_")).getText().toString());
        assertEquals(again.getString(R.string.button_caption_select_all), ((TextView) ReflectionHelpers.getField(again, "toggleButton")).getText().toString());
    }
}
