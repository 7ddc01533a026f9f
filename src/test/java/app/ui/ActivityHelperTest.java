/*
 * Robolectric tests that drive the table-data service from the menu through ServiceLauncher. They
 * check the screen's rows, edits, actions, commits, read statuses and exit codes, plus the
 * worker's locking and the row and table views. open starts the program and opens the service,
 * while session reuses the menu already running. Static fields carry the menu, intent, controller
 * and exit code between the helpers and the tests, and each test that uses the model resets it
 * first.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melnovo.LcString;
import com.melnovo.MelnovoApplication;
import com.melnovo.MenuActivity;
import com.melnovo.StartProgram;
import com.melnovo.stub.Engine;
import com.melnovo.tabledata.TableServiceModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The table data behind the service factory, through ServiceLauncher. */
@RunWith(RobolectricTestRunner.class)
public class ActivityHelperTest {
    static MenuActivity menu;
    /**
     * code[0] holds the service's exit code and is ServiceDriver.NONE until the service ends.
     */
    static int[] code;
    static Intent intent;
    static ActivityController<ActivityHelper> controller;

    static ActivityHelper open() {
        menu = StartProgram.start();
        return session();
    }

    /** The service's screen, opened from the menu through its waiter. */
    static ActivityHelper session() {
        code = ServiceDriver.run((MelnovoApplication) menu.getApplication(), new ServiceLauncher(), Engine.TABLE_DATA);
        intent = ServiceDriver.started(menu, ActivityHelper.class);
        controller = Robolectric.buildActivity(ActivityHelper.class, intent).setup();
        ActivityHelper ah = controller.get();
        // Waits for all seven rows and for text in row 1, so the first read has been applied
        // before the test goes on.
        StartProgram.idleUntil(() -> ah.tableView.items.size() == 7 && text(ah, 1) != null);
        return ah;
    }

    static String text(ActivityHelper ah, int row) {
        // Reads column 1 in language slot 0; null when the cell was never filled.
        return ah.tableView.items.get(row).string[1] == null ? null : ah.tableView.items.get(row).string[1].mLang[0];
    }

    /**
     * Depth-first search that checks the root first and returns the first view of the type, or
     * null.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null)
                return t;
        }
        return null;
    }

    @Test
    public void refreshEditActionCommitAndResult() {
        TableServiceModel.reset();
        ActivityHelper ah = open();
        assertTrue(ah.tableView.items.get(0).isHeader);
        String speed = text(ah, 1);
        // Waits for row 1 to change, which shows that reads keep running after the first.
        StartProgram.idleUntil(() -> !text(ah, 1).equals(speed));

        edit(ah, 6, "On");

        // View 101 runs an action; the wait ends once the model has counted it and the button is
        // enabled again.
        ah.findViewById(101).performClick();
        StartProgram.idleUntil(() -> TableServiceModel.actionsRun == 1 && ah.findViewById(101).isEnabled());

        // View 120 saves; Yes on its confirm dialog commits once and disables saving.
        ah.findViewById(120).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartProgram.idleUntil(() -> TableServiceModel.commits == 1 && !ah.saveEnabled);
        assertEquals("On", TableServiceModel.committedFan);

        // Leaving with a change asks first (dialog 130); Yes commits it and ends the screen.
        edit(ah, 5, "700");
        ah.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartProgram.idleUntil(() -> TableServiceModel.commits == 2 && ah.isFinishing());
        assertEquals("700", TableServiceModel.committedIdle);
        ServiceDriver.close(controller, menu, intent);
        // The service ends with exit code 0 after the screen was left normally.
        StartProgram.idleUntil(() -> code[0] != ServiceDriver.NONE);
        assertEquals(0, code[0]);

        // Opened a second time in the run, after an odd count of reads: every cell has its text.
        TableServiceModel.reads = 1;
        ActivityHelper again = session();
        // Row 2 must show 71 C right after the second session opens.
        assertEquals("71 C", text(again, 2));
        again.onBackPressed();
        ServiceDriver.close(controller, menu, intent);
    }

    /** A tap on a writable row: the engine's name/value box takes the value, the row shows it. */
    static void edit(ActivityHelper ah, int row, String value) {
        ah.tableView.performItemClick(null, row, row);
        StartProgram.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog box = ShadowDialog.getLatestDialog();
        find(box.getWindow().getDecorView(), EditText.class).setText(value);
        ((AlertDialog) box).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartProgram.idleUntil(() -> value.equals(text(ah, row)) && ah.saveEnabled);
    }

    /** Read statuses: 0 text, 32 keeps the cell, others "---"; a failed read empties the table, 10 ends it. */
    @Test
    public void readStatuses() {
        TableServiceModel.reset();
        // The test then drives reads itself by calling onProgress directly.
        TableServiceModel.interval = -1;
        ActivityHelper ah = open();
        assertEquals("71 C", text(ah, 2));
        TableServiceModel.reads = 2;
        // With reads at 2, a status-0 read updates row 1, keeps row 2's text and shows --- in row
        // 3.
        ah.onProgress(1, 0);
        assertEquals("820 rpm", text(ah, 1));
        assertEquals("71 C", text(ah, 2));
        assertEquals("---", text(ah, 3));
        // Status -3 empties the table and shows ReportUtils' message for -3 without finishing the
        // screen.
        ah.onProgress(1, -3);
        assertEquals(0, ah.tableView.items.size());
        assertEquals(ah.getString(ReportUtils.getResourceId(-3)), ((TextView) ah.tableView.getEmptyView()).getText().toString());
        assertFalse(ah.isFinishing());
        // Status 10 finishes the screen and becomes the service's exit code.
        ah.onProgress(1, 10);
        assertTrue(ah.isFinishing());
        ServiceDriver.close(controller, menu, intent);
        StartProgram.idleUntil(() -> code[0] != ServiceDriver.NONE);
        assertEquals(10, code[0]);
    }

    /** The screen pauses the worker while a commit waits for it (waitUntilIdle holds idleLock, then takes the worker): the pause holds neither while it waits. */
    @Test
    public void pauseWhileCommitWaitsForIdleDoesNotDeadlock() throws Exception {
        // ServiceTaskItem with a null argument serves only as a TimedWorker here.
        TimedWorker worker = new ServiceTaskItem(null);
        Thread pause = new Thread(() -> worker.setPaused(true));
        Thread commit = new Thread(() -> { synchronized (worker) { } });
        Object idleLock = ReflectionHelpers.getField(worker, "idleLock");
        // Holding idleLock stands in for a commit waiting for idle; the pause thread must be
        // blocked on it before the commit thread tries the worker's monitor.
        synchronized (idleLock) {
            pause.start();
            while (pause.getState() != Thread.State.BLOCKED)
                Thread.yield();
            commit.start();
            commit.join(1000);
            // If setPaused held the worker's monitor while it waited for idleLock, the commit
            // thread would still be alive after the one-second join.
            assertFalse(commit.isAlive());
        }
    }

    /**
     * Builds a row with one LcString per given cell.
     */
    private static ItemRow row(boolean header, String... cells) {
        ItemRow row = new ItemRow(cells.length);
        row.isHeader = header;
        for (int i = 0; i < cells.length; i++)
            row.string[i] = new LcString(cells[i]);
        return row;
    }

    /** Rows whose column count or header status changes; a table given a null list saves and takes a count. */
    @Test
    public void rowsFollowColumnCountAndHeaderChanges() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TableRow line = new TableRow(host);
        // A row that grows from one cell to three must end with three child views.
        line.setItem(row(false, "Speed"));
        line.setItem(row(false, "Speed", "820", "rpm"));
        assertEquals(3, line.getChildCount());
        line.setItem(row(true, "Engine", "", ""));
        line.setVerticalMode(true);
        line.setVerticalMode(false);
        // After a header row and vertical mode switched on and off again, the first cell must fill
        // the width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, line.getChildAt(0).getLayoutParams().width);

        TableView table = new TableView(host);
        table.setItemCount(2, 3);
        // Shrinking the column count from 3 to 2 must resize each row's string array.
        table.setItemCount(2, 2);
        assertEquals(2, table.items.get(1).string.length);
        // A null item list must survive saving state to a parcel and a later setItemCount.
        table.setItemArrayList(null);
        table.onSaveInstanceState().writeToParcel(Parcel.obtain(), 0);
        table.setItemCount(1, 2);
        assertEquals(1, table.items.size());
    }
}
