/*
 * Shows a recorded data set as a list of graphs under a timeline header. onResume mounts the
 * current report, opens a LiveRecorder on its file system handle, starts playback of the index
 * from the launching intent and copies the recorder's selected items into the graph view;
 * clearRecording stops and destroys the native recorder and closes the report on pause or back.
 * Graph styling comes from the default shared preferences, applied in full on resume and per key
 * on change, while row count and time scale live in activity-private preferences. Menu items map
 * to time scales and row counts through paired id tables.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnovo.R;
import com.melnovo.livedata.LiveRecorder;
import com.melnovo.report.Report;

import java.util.ArrayList;

public class LiveGraphActivity
   extends BaseReportActivity
   implements GraphListView.OnRangeChangedListener,
      OnSharedPreferenceChangeListener
{
   /**
    * Owns the recorder, cursor times, selected item indices and styling state; most methods here
    * read and write its fields directly.
    */
   private GraphListView graphView;
   /**
    * Mirrors the graph's visible window and cursor range, kept in step through onRangeChanged.
    */
   private TimelineView headerView;

   /**
    * Holds either the not-available title or the error text for a failed mount or playback.
    */
   private TextView emptyView;

   /**
    * Selection returned by SelectionActivity while no recorder is open; onResume applies and
    * clears it once a recorder exists.
    */
   private ArrayList<Integer> pendingSelection;

   /**
    * Read once at creation; selects which of the two row-count preference keys is read in onCreate
    * and written in onPause.
    */
   private int orientation;

   protected void onActivityResult (int requestCode, int resultCode, Intent data)
   {
      if (resultCode == Activity.RESULT_OK)
      {
         // onPause has cleared the recorder when SelectionActivity opened, and this runs before
         // onResume, so the list is normally parked here; requestCode is not checked.
         pendingSelection = data.getIntegerArrayListExtra ("SELECTION_LIST_EXTRA");
         if (graphView.recorder != null)
         {
            graphView.setItemSelectionFromArrayList (pendingSelection);
            pendingSelection = null;
         }
      }

      super.onActivityResult (requestCode, resultCode, data);
   }

   /**
    * Copies the graph's start time, span and cursor range into the header so both views stay
    * aligned.
    */
   public final void onRangeChanged (int startTime, int timeSpan,
      int minCursorTime, int maxCursorTime, boolean selectionModeOn)
   {
      headerView.setStartTime (startTime);
      headerView.setTimeSpan (timeSpan);
      headerView.setSelection (minCursorTime, maxCursorTime, selectionModeOn);
   }

   public boolean onCreateOptionsMenu (Menu menu)
   {
      getMenuInflater ().inflate (R.menu.recdata_menu, menu);
      return true;
   }

   public boolean onPrepareOptionsMenu (Menu menu)
   {
      super.onPrepareOptionsMenu (menu);

      final MenuItem saveSelItem = menu.findItem (R.id.recmenu_save_selection);

      // Save selection is enabled only when GraphView.isFarApart judges the two cursors far enough
      // apart.
      final boolean isSaveSelEnabled = GraphView.isFarApart (graphView.cursorTimes[0],
         graphView.cursorTimes[1]);

      saveSelItem.setEnabled (isSaveSelEnabled);

      // Even indices hold menu ids and odd ones their values; all time-scale items are unchecked,
      // then only the one paired with the current index is checked, e.g. index 6 checks the 1000
      // ms item.
      for (int i = 0; i < menuMsPerDivIds.length; i += 2)
         menu.findItem (menuMsPerDivIds[i]).setChecked (false);

      final int graphMsPerDiv = graphView.msPerDivIndex;

      for (int i = 0; i < menuMsPerDivIds.length; i += 2)
         if (menuMsPerDivIds[i + 1] == graphMsPerDiv)
         {
            menu.findItem (menuMsPerDivIds[i]).setChecked (true);
            break;
         }

      // Only the item whose paired count equals the current row count is checked; a count outside
      // 1 to 4 checks none.
      final int numRows = graphView.numGraphRows;

      for (int i = 0; i < menuNumRowsIds.length; i += 2)
         if (menuNumRowsIds[i + 1] == numRows)
         {
            menu.findItem (menuNumRowsIds[i]).setChecked (true);
            break;
         }

      return true;
   }

   /**
    * Called from both onPause and onBackPressed, so it must cope with a recorder that is already
    * null; the report file is closed in either case.
    */
   private void clearRecording ()
   {
      if (graphView.recorder != null)
      {
         // Pending fling callbacks are removed first so no scroll step runs against a recorder
         // being torn down.
         graphView.removeCallbacks (graphView.flingRunnable);

         final LiveRecorder recorder = graphView.recorder;
         recorder.listener = null;
         // An open recorder without a native handle breaks the expected state and aborts with
         // IllegalStateException.
         if (recorder.nativeHandle == 0L)
            throw new IllegalStateException ();
         LiveRecorder.StopAnything (recorder.nativeHandle, true);

         // Zeroing the handle after destroyObject lets later checks, such as the title lookup in
         // onResume, treat the recorder as closed.
         if (recorder.nativeHandle != 0L)
         {
            LiveRecorder.destroyObject (recorder.nativeHandle);
            recorder.nativeHandle = 0L;
         }
         graphView.recorder = null;

         ((GraphListView.GraphAdapter) graphView.getAdapter ()).notifyDataSetInvalidated ();
         // With the adapter invalidated and the selection cleared, the list stays empty until
         // onResume opens a recording and refills both.
         graphView.selectedItems.clear ();
      }

      Report.closeFile ();
   }

   /**
    * A null prefKey applies every styling preference; otherwise only the one matching the changed
    * key. Each fallback is the graph's current value, so a missing key leaves that setting
    * unchanged.
    */
   private void applyPreferences (SharedPreferences prefs, String prefKey)
   {
      // suspend graph updates until endUpdate ()
      graphView.updateLockCount++;

      if (prefKey == null
         || "PREFERENCE_KEY_LIVEDATA_GRAPH_SCALE_TRANSPRNT".equals (prefKey))
         graphView.setGraphScaleTransparent (prefs.getBoolean (
            "PREFERENCE_KEY_LIVEDATA_GRAPH_SCALE_TRANSPRNT",
            graphView.graphScaleTransparent));

      if (prefKey == null
         || "PREFERENCE_KEY_LIVEDATA_GRAPH_LINE_SIZE_DP".equals (prefKey))
      {
         float graphLineSizeDp = prefs.getFloat (
            "PREFERENCE_KEY_LIVEDATA_GRAPH_LINE_SIZE_DP", .0f);
         // The stored size defaults to 0 and is applied only when positive; the value is in dp and
         // converted to pixels.
         if (graphLineSizeDp > 0f)
            graphView.setGraphLineSize (
               UiUtils.dipToPx (this, graphLineSizeDp));
      }

      if (prefKey == null
         || "PREFERENCE_KEY_LIVEDATA_GRAPH_SCALE_TEXT_COLOR".equals (prefKey))
         graphView.setGraphScaleTextColor (prefs.getInt (
            "PREFERENCE_KEY_LIVEDATA_GRAPH_SCALE_TEXT_COLOR",
            graphView.graphScaleTextColor));

      if (prefKey == null
         || "PREFERENCE_KEY_LIVEDATA_GRAPH_SCALE_BK_COLOR".equals (prefKey))
         graphView.setGraphScaleBkColor (prefs.getInt (
            "PREFERENCE_KEY_LIVEDATA_GRAPH_SCALE_BK_COLOR",
            graphView.graphScaleBkColor));

      if (prefKey == null
         || "PREFERENCE_KEY_LIVEDATA_GRAPH_NAME_VALUE_UNITS_TEXT_COLOR".equals (prefKey))
         graphView.setGraphNameUnitsTextColor (prefs.getInt (
            "PREFERENCE_KEY_LIVEDATA_GRAPH_NAME_VALUE_UNITS_TEXT_COLOR",
            graphView.graphNameUnitsTextColor));

      if (prefKey == null
         || "PREFERENCE_KEY_LIVEDATA_GRAPH_SURFACE_BK_COLOR".equals (prefKey))
         graphView.setGraphSurfaceBkColor (prefs.getInt (
            "PREFERENCE_KEY_LIVEDATA_GRAPH_SURFACE_BK_COLOR",
            graphView.graphSurfaceBkColor));

      if (prefKey == null
         || "PREFERENCE_KEY_LIVEDATA_GRAPH_GRID_COLOR".equals (prefKey))
         graphView.setGraphGridColor (prefs.getInt (
            "PREFERENCE_KEY_LIVEDATA_GRAPH_GRID_COLOR",
            graphView.graphGridColor));

      if (prefKey == null
         || "PREFERENCE_KEY_LIVEDATA_GRAPH_SUBGRID_COLOR".equals (prefKey))
         graphView.setGraphSubGridColor (prefs.getInt (
            "PREFERENCE_KEY_LIVEDATA_GRAPH_SUBGRID_COLOR",
            graphView.graphSubGridColor));

      if (prefKey == null
         || "PREFERENCE_KEY_LIVEDATA_GRAPH_LINE_COLOR".equals (prefKey))
         graphView.setGraphLineColor (prefs.getInt (
            "PREFERENCE_KEY_LIVEDATA_GRAPH_LINE_COLOR",
            graphView.graphLineColor));

      if (prefKey == null
         || "PREFERENCE_KEY_LIVEDATA_GRAPH_DIVIDER_COLOR".equals (prefKey))
         graphView.setGraphDividerColor (prefs.getInt (
            "PREFERENCE_KEY_LIVEDATA_GRAPH_DIVIDER_COLOR",
            graphView.graphDividerColor));

      if (prefKey == null
         || "PREFERENCE_KEY_LIVEDATA_GRAPH_WINDOW_BK_COLOR".equals (prefKey))
         graphView.setGraphWindowBkColor (prefs.getInt (
            "PREFERENCE_KEY_LIVEDATA_GRAPH_WINDOW_BK_COLOR",
            graphView.graphWindowBkColor));

      if (prefKey == null
         || "PREFERENCE_KEY_RECDATA_GRAPH_CURSOR_COLOR".equals (prefKey))
         graphView.setGraphCursorColor (prefs.getInt (
            "PREFERENCE_KEY_RECDATA_GRAPH_CURSOR_COLOR",
            graphView.graphCursorColor));

      if (prefKey == null
         || "PREFERENCE_KEY_RECDATA_GRAPH_SELECTION_BK_COLOR".equals (prefKey))
         graphView.setGraphSelectionBkColor (prefs.getInt (
            "PREFERENCE_KEY_RECDATA_GRAPH_SELECTION_BK_COLOR",
            graphView.graphSelectionBkColor));

      if (prefKey == null
         || "PREFERENCE_KEY_RECDATA_GRAPH_VALUE_TEXT_COLOR".equals (prefKey))
         graphView.setGraphValueTextColor (prefs.getInt (
            "PREFERENCE_KEY_RECDATA_GRAPH_VALUE_TEXT_COLOR",
            graphView.graphValueTextColor));

      if (prefKey == null
         || "PREFERENCE_KEY_RECDATA_GRAPH_VALUE_TEXT_SIZE_PT".equals (prefKey))
      {
         final float valueTextSizePt = prefs.getFloat (
            "PREFERENCE_KEY_RECDATA_GRAPH_VALUE_TEXT_SIZE_PT", .0f);
         // The stored size is in points and converted with UiUtils.ptToPx; a missing or
         // nonpositive value keeps the current size.
         if (valueTextSizePt > 0f)
            graphView.setGraphValueTextSizePx (
               UiUtils.ptToPx (this, valueTextSizePt));
      }

      // Must pair with the increment at the start, which suspended graph updates; the setters
      // above take effect together here.
      graphView.endUpdate ();
   }

   public boolean onOptionsItemSelected (MenuItem item)
   {
      if (item.getItemId () == android.R.id.home)
      {
         onBackPressed ();
         return true;
      }
      else
      {
         // The id is tried against the time-scale table, then the switch, then the row table; the
         // first match marks it handled, and anything left goes to the superclass.
         boolean menuItemProcessed = false;

         final int selItemId = item.getItemId ();

         for (int i = 0; i < menuMsPerDivIds.length; i += 2)
            if (selItemId == menuMsPerDivIds[i])
            {
               graphView.setMsPerDivIndex (menuMsPerDivIds[i + 1]);
               menuItemProcessed = true;
               break;
            }

         if (!menuItemProcessed)
            switch (item.getItemId ())
            {
               case R.id.recmenu_graph_item_selection:
                  final Intent intent = new Intent (this, SelectionActivity.class);
                  intent.putExtra (
                     "NAMES_STRING_LIST_EXTRA",
                     graphView.getItemNames ());
                  final ArrayList<Integer> selection;
                  // Without an open recorder a null selection is sent; otherwise a new list
                  // holding the current selected indices.
                  if (graphView.recorder == null)
                     selection = null;
                  else
                  {
                     selection = new ArrayList<> ();
                     selection.addAll (graphView.selectedItems);
                  }
                  intent.putExtra ("SELECTION_LIST_EXTRA", selection);
                  startActivityForResult (intent, 0);
                  menuItemProcessed = true;
                  break;
               case R.id.recmenu_save_selection:
                  try
                  {
                     // An empty or reversed cursor range throws IllegalStateException, which the
                     // empty catch swallows, so the item still counts as handled but nothing is
                     // saved or shown.
                     final int startTime = graphView.getFirstCursorTime ();
                     final int endTime = graphView.getLastCursorTime ();
                     if (endTime <= startTime)
                        throw new IllegalStateException ();
                     final int resultId = LiveRecorder.SaveSelection (
                        graphView.recorder.nativeHandle, startTime, endTime);
                     // A valid result id shows the saved message; any other id is mapped through
                     // ReportUtils.getResourceId to its message.
                     if (ReportUtils.isValidId (resultId))
                        Toast.makeText (this, R.string.re_selection_saved,
                           Toast.LENGTH_SHORT).show ();
                     else
                        Toast.makeText (this,
                           ReportUtils.getResourceId (resultId),
                           Toast.LENGTH_SHORT).show ();
                  }
                  catch (IllegalStateException ex)
                  {
                  }
                  menuItemProcessed = true;
                  break;
            }

         if (!menuItemProcessed)
            for (int i = 0; i < menuNumRowsIds.length; i += 2)
               if (selItemId == menuNumRowsIds[i])
               {
                  graphView.setNumGraphRows (menuNumRowsIds[i + 1]);
                  menuItemProcessed = true;
                  break;
               }

         if (!menuItemProcessed)
            return super.onOptionsItemSelected (item);
         else
            return true;
      }
   }

   public void onSharedPreferenceChanged (SharedPreferences prefs, String key)
   {
      // Registered only between onResume and onPause, and applies just the changed key.
      applyPreferences (prefs, key);
   }

   public void onCreate (Bundle savedInstanceState)
   {
      super.onCreate (savedInstanceState);

      UiUtils.setHomeAsUpEnabled (this, true);

      // onPause later writes the row count back under the key chosen by this value.
      orientation = getResources ().getConfiguration ().orientation;

      headerView = new TimelineView (this);

      emptyView = new TextView (this);
      emptyView.setGravity (Gravity.CENTER);
      emptyView.setBackgroundColor (Color.TRANSPARENT);

      graphView = new GraphListView (this);
      // The empty view sits in the same layout with equal weight; the list shows it in place of
      // itself when it has no items.
      graphView.setEmptyView (emptyView);
      graphView.setOnRangeChangedListener (this);

      final LinearLayout layout = new LinearLayout (this);
      layout.setOrientation (LinearLayout.VERTICAL);

      layout.addView (headerView, new LinearLayout.LayoutParams (
         ViewGroup.LayoutParams.MATCH_PARENT,
         ViewGroup.LayoutParams.WRAP_CONTENT));
      layout.addView (graphView, new LinearLayout.LayoutParams (
         ViewGroup.LayoutParams.MATCH_PARENT,
         ViewGroup.LayoutParams.MATCH_PARENT, 1f));
      layout.addView (emptyView, new LinearLayout.LayoutParams (
         ViewGroup.LayoutParams.MATCH_PARENT,
         ViewGroup.LayoutParams.MATCH_PARENT, 1f));

      setContentView (layout);

      // Row count and time-scale index come from this activity's private preferences, not the
      // default ones used for styling; the index defaults to 6, which the menu table pairs with
      // the 1000 ms item.
      final SharedPreferences prefs = getPreferences (Context.MODE_PRIVATE);

      // suspend graph updates until endUpdate ()
      graphView.updateLockCount++;
      // Landscape and portrait keep separate row counts.
      if (orientation == Configuration.ORIENTATION_LANDSCAPE)
         graphView.setNumGraphRows (prefs.getInt (
            "PREFERENCE_KEY_RECDATA_GRAPH_LAND_NUMROWS",
            graphView.numGraphRows));
      else
         graphView.setNumGraphRows (prefs.getInt (
            "PREFERENCE_KEY_RECDATA_GRAPH_PORT_NUMROWS",
            graphView.numGraphRows));
      graphView.setMsPerDivIndex (prefs.getInt (
            "PREFERENCE_KEY_RECDATA_GRAPH_MSPERDIV_IDX",
            6));
      graphView.endUpdate ();
   }

   protected void onSaveInstanceState (Bundle outState)
   {
      super.onSaveInstanceState (outState);

      // Saving the message, title and graph state lets a recreated activity show them before
      // onResume reloads the recording.
      final CharSequence emptyViewText = emptyView.getText ();
      if (emptyViewText != null)
         outState.putCharSequence (SAVED_EMPTY_VIEW_TEXT, emptyViewText);
      outState.putCharSequence (SAVED_TITLE, getTitle ());
      outState.putParcelable (SAVED_RECDATAVIEW_STATE,
         graphView.onSaveInstanceState ());
   }

   protected void onRestoreInstanceState (Bundle savedInstanceState)
   {
      super.onRestoreInstanceState (savedInstanceState);

      final CharSequence emptyViewText = savedInstanceState.getCharSequence (
         SAVED_EMPTY_VIEW_TEXT);
      // Values missing from the bundle leave the current text and title in place.
      if (emptyViewText != null)
         emptyView.setText (emptyViewText);
      final CharSequence title = savedInstanceState.getCharSequence (
         SAVED_TITLE);
      if (title != null)
         setTitle (title);
      final Parcelable savedGraphViewState = savedInstanceState.getParcelable (
         SAVED_RECDATAVIEW_STATE);
      graphView.onRestoreInstanceState (savedGraphViewState);
   }

   public void onResume ()
   {
      super.onResume ();

      final SharedPreferences prefs =
         PreferenceManager.getDefaultSharedPreferences (this);
      // A full pass with a null key runs before registering, so the view is current and later
      // edits arrive one key at a time.
      applyPreferences (prefs, null);
      prefs.registerOnSharedPreferenceChangeListener (this);

      // The recording index comes from this int extra and defaults to 0.
      final int recIndex = getIntent ().getIntExtra ("EXTRA_RECORD_FILENAME", 0);

      int resultId = Report.mountCurrent ();
      if (ReportUtils.isValidId (resultId))
      {
         final long fsHandle = Report.getFsHandle ();
         // onPause always clears the recorder, so one still present here breaks that pairing and
         // aborts with IllegalStateException.
         if (graphView.recorder != null)
            throw new IllegalStateException ();
         graphView.recorder = new LiveRecorder ();
         graphView.recorder.open (fsHandle);
         // resultId is reused, so the checks below report whichever of mount or playback failed
         // first.
         resultId = graphView.recorder.startPlayback (recIndex);
         if (ReportUtils.isValidId (resultId))
         {
            final LiveRecorder recording = graphView.recorder;
            if (recording.nativeHandle == 0L)
               throw new IllegalStateException ();
            final int numItems = LiveRecorder.GetItemCount (recording.nativeHandle);
            // Selection flags stored in the native recorder are copied as indices into
            // selectedItems.
            for (int idx = 0; idx < numItems; idx++)
               if (LiveRecorder.GetItemSelected (graphView.recorder.nativeHandle, idx))
                  graphView.selectedItems.add (Integer.valueOf (idx));
            final GraphListView.GraphAdapter adapter =
               (GraphListView.GraphAdapter) graphView.getAdapter ();
            // Invalidating and setting the same adapter again makes the list rebuild from the
            // newly opened recorder.
            adapter.notifyDataSetInvalidated ();
            graphView.setAdapter (adapter);
         }
         else
         {
            // After a failed playback the native object is destroyed and the recorder dropped,
            // leaving clearRecording nothing to stop.
            final LiveRecorder recording = graphView.recorder;
            if (recording.nativeHandle != 0L)
            {
               LiveRecorder.destroyObject (recording.nativeHandle);
               recording.nativeHandle = 0L;
            }
            graphView.recorder = null;
         }
      }

      // Runs only when both mount and playback succeeded; a selection parked by onActivityResult
      // is applied now that a recorder exists, and the header gets the total time.
      if (ReportUtils.isValidId (resultId))
      {
         final String title;
         if (graphView.recorder != null)
         {
            final LiveRecorder recording = graphView.recorder;
            title = recording.nativeHandle == 0L ? null
               : LiveRecorder.GetRecordTitle (recording.nativeHandle);
         }
         else
            title = "";
         setTitle (title);

         if (pendingSelection != null)
         {
            graphView.setItemSelectionFromArrayList (pendingSelection);
            pendingSelection = null;
         }
         headerView.setTotalTime (graphView.recorder == null ? 0
            : graphView.recorder.getTotalTime ());
      }

      // On success the not-available title is set, visible only while the list is empty; on
      // failure the message mapped from resultId is shown.
      if (ReportUtils.isValidId (resultId))
         emptyView.setText (R.string.re_title_not_available);
      else
         emptyView.setText (ReportUtils.getResourceId (resultId));
   }

   public void onPause ()
   {
      // The recording is released on every pause, so each resume reopens it from the report.
      clearRecording ();

      final SharedPreferences.Editor prefs = getPreferences (Context.MODE_PRIVATE).edit ();
      if (orientation == Configuration.ORIENTATION_LANDSCAPE)
         prefs.putInt ("PREFERENCE_KEY_RECDATA_GRAPH_LAND_NUMROWS",
            graphView.numGraphRows);
      else
         prefs.putInt ("PREFERENCE_KEY_RECDATA_GRAPH_PORT_NUMROWS",
            graphView.numGraphRows);
      prefs.putInt ("PREFERENCE_KEY_RECDATA_GRAPH_MSPERDIV_IDX",
         graphView.msPerDivIndex);
      // commit writes synchronously, so the values are stored before the pause completes.
      prefs.commit ();

      // Matches the registration in onResume; changes made while paused are picked up by the next
      // full pass.
      PreferenceManager.getDefaultSharedPreferences (this).unregisterOnSharedPreferenceChangeListener (this);

      super.onPause ();
   }

   public void onBackPressed ()
   {
      // Releases the recording before the activity finishes; the onPause that follows calls
      // clearRecording again, which then only closes the report file.
      clearRecording ();
      super.onBackPressed ();
   }

   /**
    * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState.
    */
   private static final String SAVED_RECDATAVIEW_STATE = "SAVED_RECDATAVIEW_STATE";
   private static final String SAVED_EMPTY_VIEW_TEXT = "SAVED_EMPTY_VIEW_TEXT";
   private static final String SAVED_TITLE = "SAVED_TITLE";

   // pairs of menu item id and ms-per-div index
   private static final int[] menuMsPerDivIds =
   {
      R.id.recmenu_ms_per_div_2000, 7,
      R.id.recmenu_ms_per_div_1000, 6,
      R.id.recmenu_ms_per_div_500, 5,
      R.id.recmenu_ms_per_div_200, 4,
      R.id.recmenu_ms_per_div_100, 3,
      R.id.recmenu_ms_per_div_50, 2,
      R.id.recmenu_ms_per_div_20, 1,
      R.id.recmenu_ms_per_div_10, 0
   };

   // pairs of menu item id and number of graph rows
   private static final int[] menuNumRowsIds =
   {
      R.id.recmenu_graph_rows_1, 1,
      R.id.recmenu_graph_rows_2, 2,
      R.id.recmenu_graph_rows_3, 3,
      R.id.recmenu_graph_rows_4, 4
   };
}
