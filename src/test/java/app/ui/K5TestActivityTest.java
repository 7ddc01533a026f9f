/*
 * Drives K5TestActivity started with the Engine.K5_TEST handle; before each test it waits until
 * the test interface reports run state 2, the state these tests also expect after a finished or
 * aborted run. enter taps a parameter view by id, sets the number picker of the dialog that opens
 * and presses the given button; start presses the action button and confirms the prompt, which
 * must mention "Ignition on". Results rows, the graph's series and private fields are read
 * directly or by reflection. The last two tests build GraphView2, ResultRowView and TableRowView
 * on the activity without running a test.
 */
package app.ui;

import static com.melnovo.StartProgram.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.ViewGroup;
import android.graphics.RectF;
import android.view.View.MeasureSpec;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melnovo.LcString;
import com.melnovo.stub.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The K5 test screen, started behind the hidden factory with the handle it reads. */
@RunWith(RobolectricTestRunner.class)
public class K5TestActivityTest {
	private K5TestActivity a;

	@Before
	public void open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), K5TestActivity.class)
				.putExtra("SERVICE_INFO_POINTER_NAME", Engine.K5_TEST);
		a = Robolectric.buildActivity(K5TestActivity.class, intent).setup().get();
		// No test acts on the screen before the interface has reached state 2.
		idleUntil(() -> state() == 2);
	}

	private int state() {
		return a.testInterface.getRunState();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps a parameter, enters the value and presses the given button. */
	private void enter(int id, double value, int button) {
		a.findViewById(id).performClick();
		((NumberPicker) dialog().findViewById(0x12D687)).setValue(value);
		dialog().getButton(button).performClick();
		idleUntil(() -> true);
	}

	private void start() {
		a.actionButton.performClick();
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("Ignition on"));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private ErrorListView results() {
		return ReflectionHelpers.getField(a, "errorListView");
	}

	private void checkCyclic() {
		((CheckBox) ReflectionHelpers.getField(a, "cyclicCheckBox")).setChecked(true);
	}

	@Test
	public void runWithChangedParameterGivesResultsAndAbortStopsCyclicRun() {
		enter(1, 4, AlertDialog.BUTTON_POSITIVE);
		start();
		// A single run must add exactly one results row and return to state 2.
		idleUntil(() -> state() == 2 && results() != null && results().rows.size() == 1);
		String table = ((TextView) results().rows.get(0).getChildAt(0)).getText().toString();
		// The row's text starts with the amplitude entered above, 4, shown as "Amplitude: 4.0",
		// and ends with the passed result line.
		assertTrue(table, table.startsWith("Amplitude: 4.0\nLast response: ") && table.endsWith("\nResult: Passed\n"));
		assertEquals((int) ReflectionHelpers.getField(a, "windowBkColor"), ((ColorDrawable) results().rows.get(0).getBackground()).getColor());

		checkCyclic();
		start();
		// With cyclic checked the run keeps going; the wait is for more than 40 samples in the
		// single series.
		idleUntil(() -> a.graphView != null && a.graphView.mSeries.size() == 1 && a.graphView.mSeries.get(0).samples.size() > 2 * 20);
		double max = 0;
		for (DataSeries.Sample s : a.graphView.mSeries.get(0).samples)
			max = Math.max(max, s.value);
		// The highest sample must equal the amplitude of 4 set before, within 0.01.
		assertEquals(4.0, max, 0.01);
		assertEquals("Abort", a.actionButton.getText().toString());
		a.actionButton.performClick();
		// Clicking Abort must stop the cyclic run, return the button to "Start" and the state to
		// 2.
		idleUntil(() -> state() == 2 && "Start".contentEquals(a.actionButton.getText()));
	}

	@Test
	public void parameterTakesTheEngineRangeOnOkOnlyAndAFailedResultShows() {
		enter(1, -5, AlertDialog.BUTTON_POSITIVE);
		// Entering -5 with OK leaves 0.0, the value held to the engine's range.
		assertEquals(0.0, a.testInterface.findInputParam(1).currentValue, 0);
		enter(1, 7, AlertDialog.BUTTON_NEGATIVE);
		// Entering 7 with Cancel must leave the value unchanged at 0.0.
		assertEquals(0.0, a.testInterface.findInputParam(1).currentValue, 0);
		// Parameter 2 set to 1 makes the run end with a failed result, shown in a dialog.
		enter(2, 1, AlertDialog.BUTTON_POSITIVE);
		start();
		idleUntil(() -> state() == 2 && results() != null && results().rows.size() == 1);
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("failed"));
	}

	@Test
	public void theGraphMeasuresToItsModeHeightAndAClearScaleWidensItsDataArea() {
		GraphView2 graph = new GraphView2(a);
		graph.setGraphModeHeight(200);
		// The height is left unspecified, so the measured 200 can only come from the mode height.
		graph.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(200, graph.getMeasuredHeight());
		graph.layout(0, 0, 400, 200);
		graph.setGraphScaleTransparent(true);
		LiveGraphTest.draw(graph);
		// With the scale made transparent, the data area starts at the left edge, 0.
		assertEquals(0, ((RectF) ReflectionHelpers.getField(graph, "mRectData")).left, 0);
	}

	@Test
	public void runStateRulesAndBackAbortsAndCloses() {
		CheckBox cyclic = ReflectionHelpers.getField(a, "cyclicCheckBox");
		assertTrue(a.actionButton.isEnabled() && cyclic.isEnabled());
		checkCyclic();
		start();
		// A cyclic run reaches state 5 with the button reading "Abort".
		idleUntil(() -> state() == 5 && "Abort".contentEquals(a.actionButton.getText()));
		// While running, the button stays usable to abort but the cyclic box is locked.
		assertTrue(a.actionButton.isEnabled() && !cyclic.isEnabled());
		AlertDialog shown = dialog();
		a.findViewById(1).performClick();
		// Tapping a parameter during a run must open no new dialog; the newest dialog is still the
		// one shown before.
		assertTrue(shown == dialog());
		a.onBackPressed();
		assertTrue(a.isFinishing());
		// Back during a run must finish the activity and bring the state to 7.
		idleUntil(() -> state() == 7);
	}

	private static DataSeries series(int flags) {
		DataSeries s = new DataSeries(0, new LcString("Speed"), new LcString("rpm"), 0, 0, 0, 100, true, true, false, false);
		s.addFlags(flags);
		return s;
	}

	/** A header item set on a row gives it the header colour; a row takes a second selectable item. */
	@Test
	public void rowsTakeHeaderItemsAndASecondSelectableItem() {
		ResultRowView result = new ResultRowView(a);
		result.setBkColorDrawable(new StateListDrawable());
		result.setBkColorHeader(Color.BLUE);
		// Flag 4 marks a header item; the row then shows the header colour and not the state list.
		result.setItem(series(4));
		assertEquals(Color.BLUE, ((ColorDrawable) result.getBackground()).getColor());

		TableRowView row = new TableRowView(a);
		row.setBkColorDrawable(new StateListDrawable());
		row.setBkColorHeader(Color.BLUE);
		row.setItem(series(4));
		assertEquals(Color.BLUE, ((ColorDrawable) row.getBackground()).getColor());
		row.setItem(series(1));
		// The same selectable item set twice; the row's first child must then hold a CheckBox.
		row.setItem(series(1));
		assertTrue(((ViewGroup) row.getChildAt(0)).getChildAt(0) instanceof CheckBox);
	}
}
